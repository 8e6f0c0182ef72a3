/*
 * Checks that RSAAlgorithm.rsa matches BigInteger.modPow for both the plain and the CRT form,
 * first with hardware acceleration enabled and then disabled. The acceleration switch is static
 * state, so each loop pass turns it back off before its software checks.
 */
package garnono.jce.provider.rsa;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateCrtKey;
import org.junit.jupiter.api.Test;

class NativeRsaTest {

  @Test
  void nativePathGivesModPowResults() throws Exception {
    System.loadLibrary("fsyscrypto"); // fails the test when the stand-in is not on the path
    // A 1023-bit modulus is not a whole number of bytes, so both byte-aligned and unaligned
    // lengths are covered.
    for (int bits : new int[] {1024, 1023}) {
      KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
      gen.initialize(bits);
      RSAPrivateCrtKey k = (RSAPrivateCrtKey) gen.generateKeyPair().getPrivate();
      BigInteger n = k.getModulus();
      BigInteger d = k.getPrivateExponent();
      // n minus 12345 gives an input just below the modulus, valid (less than n) yet using nearly
      // all its bits.
      BigInteger x = n.subtract(BigInteger.valueOf(12345));
      BigInteger expected = x.modPow(d, n);

      RSAAlgorithm.enableHardwareAcceleration();
      assertEquals(expected, RSAAlgorithm.rsa(x, n, d));
      assertEquals(expected, RSAAlgorithm.rsa(x, n, d, k.getPrimeP(), k.getPrimeQ(), k.getCrtCoefficient()));
      RSAAlgorithm.disableHardwareAcceleration();
      assertEquals(expected, RSAAlgorithm.rsa(x, n, d));
      assertEquals(expected, RSAAlgorithm.rsa(x, n, d, k.getPrimeP(), k.getPrimeQ(), k.getCrtCoefficient()));
    }
  }
}
