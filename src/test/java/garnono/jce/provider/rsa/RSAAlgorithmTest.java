/*
 * Tests RSAAlgorithm's exponentiation forms, its byte reversal helper and its main load tool. The
 * first test encrypts a fixed value with the public exponent and checks that each private-key form
 * recovers it; the last captures standard output and parses the printed rate.
 */
package garnono.jce.provider.rsa;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import org.junit.jupiter.api.Test;

class RSAAlgorithmTest {

  @Test
  void plainAndCrtFormsInvertEachOther() throws Exception {
    // Turns the static acceleration switch off so these checks use the software path whatever an
    // earlier test left enabled.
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
    // The primes go in either order as long as the coefficient is the inverse of the second prime
    // modulo the first; the next line swaps p and q.
    assertEquals(x, RSAAlgorithm.rsa(c, n, d, p, q, q.modInverse(p)));
    assertEquals(x, RSAAlgorithm.rsa(c, n, d, q, p, p.modInverse(q)));
    // With null primes and coefficient, decryption must still succeed with d alone.
    assertEquals(x, RSAAlgorithm.rsa(c, n, d, null, null, null));
    // The eight-argument form also takes the key's prime exponents, d mod (p-1) and d mod (q-1).
    assertEquals(x, RSAAlgorithm.rsa(c, n, d, p, q,
        k.getPrimeExponentP(), k.getPrimeExponentQ(), k.getCrtCoefficient()));
  }

  @Test
  void swapBytesReversesInPlace() {
    // An odd length checks that the middle byte stays in place.
    byte[] odd = {1, 2, 3};
    byte[] even = {1, 2, 3, 4};
    RSAAlgorithm.swapBytes(odd);
    RSAAlgorithm.swapBytes(even);
    assertArrayEquals(new byte[] {3, 2, 1}, odd);
    assertArrayEquals(new byte[] {4, 3, 2, 1}, even);
  }

  @Test
  void loadToolPrintsFinitePositiveRate() {
    PrintStream out = System.out;
    ByteArrayOutputStream captured = new ByteArrayOutputStream();
    System.setOut(new PrintStream(captured));
    try {
      RSAAlgorithm.main(new String[] {"2", "10"});
    } finally {
      System.setOut(out);
    }
    String printed = captured.toString();
    assertTrue(printed.contains("\n20\n"), printed);
    // The rate is the text between the 16-character "Requests per s: " label and "tps";
    // Double.parseDouble trims surrounding spaces.
    String rate = printed.substring(printed.indexOf("Requests per s: ") + 16, printed.indexOf("tps"));
    double value = Double.parseDouble(rate);
    assertTrue(Double.isFinite(value) && value > 0, printed);
  }
}
