import garnono.jce.provider.rsa.RSAAlgorithm;
import garnono.jce.provider.util.SimpleByteBuffer;
import garnono.jce.util.SecureRandomPool;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;

/**
 * Encrypts a message with the public key and decrypts it with the CRT private key.
 * Run: java -cp target/classes examples/RsaExample.java "some message"
 */
public class RsaExample {
  public static void main(String[] args) throws Exception {
    SecureRandomPool pool = new SecureRandomPool();
    SecureRandom random = pool.getSecureRandom();

    KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
    gen.initialize(1024, random);
    KeyPair pair = gen.generateKeyPair();
    RSAPublicKey pub = (RSAPublicKey) pair.getPublic();
    RSAPrivateCrtKey priv = (RSAPrivateCrtKey) pair.getPrivate();

    SimpleByteBuffer buffer = new SimpleByteBuffer();
    buffer.append(args[0].getBytes());
    // Signum 1 keeps the number non-negative. It must stay below n, and any message of up to 127
    // bytes is below a 1024-bit modulus.
    BigInteger m = new BigInteger(1, buffer.getBytes());

    BigInteger n = pub.getModulus();
    BigInteger c = RSAAlgorithm.rsa(m, n, pub.getPublicExponent());
    BigInteger back = RSAAlgorithm.rsa(c, n, priv.getPrivateExponent(),
        priv.getPrimeP(), priv.getPrimeQ(), priv.getCrtCoefficient());
    // The pooled instance is needed only for key generation, so it is handed back before output.
    pool.freeSecureRandom(random);

    // BigInteger drops leading zero bytes, so a message starting with zero bytes comes back
    // without them.
    byte[] out = back.toByteArray();
    int sign = out[0] == 0 ? 1 : 0; // toByteArray adds a zero byte when the top bit is set
    System.out.println(new String(out, sign, out.length - sign));
  }
}
