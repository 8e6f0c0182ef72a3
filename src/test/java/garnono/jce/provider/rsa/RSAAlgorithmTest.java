package garnono.jce.provider.rsa;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import org.junit.jupiter.api.Test;

class RSAAlgorithmTest {

  @Test
  void plainAndCrtFormsInvertEachOther() throws Exception {
    RSAAlgorithm.disableHardwareAcceleration();
    KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
    gen.initialize(1024);
    java.security.KeyPair pair = gen.generateKeyPair();
    BigInteger n = ((RSAPublicKey) pair.getPublic()).getModulus();
    BigInteger e = ((RSAPublicKey) pair.getPublic()).getPublicExponent();
    RSAPrivateCrtKey k = (RSAPrivateCrtKey) pair.getPrivate();
    BigInteger d = k.getPrivateExponent();
    BigInteger p = k.getPrimeP();
    BigInteger q = k.getPrimeQ();
    BigInteger x = new BigInteger("123456789012345678901234567890");

    BigInteger c = RSAAlgorithm.rsa(x, n, e);
    assertEquals(x.modPow(e, n), c);
    assertEquals(x, RSAAlgorithm.rsa(c, n, d, p, q, q.modInverse(p)));
    assertEquals(x, RSAAlgorithm.rsa(c, n, d, q, p, p.modInverse(q)));
    assertEquals(x, RSAAlgorithm.rsa(c, n, d, null, null, null));
    assertEquals(x, RSAAlgorithm.rsa(c, n, d, p, q,
        k.getPrimeExponentP(), k.getPrimeExponentQ(), k.getCrtCoefficient()));
  }

  @Test
  void swapBytesReversesInPlace() {
    byte[] odd = {1, 2, 3};
    byte[] even = {1, 2, 3, 4};
    RSAAlgorithm.swapBytes(odd);
    RSAAlgorithm.swapBytes(even);
    assertArrayEquals(new byte[] {3, 2, 1}, odd);
    assertArrayEquals(new byte[] {4, 3, 2, 1}, even);
  }
}
