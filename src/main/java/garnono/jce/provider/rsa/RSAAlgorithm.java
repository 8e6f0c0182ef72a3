package garnono.jce.provider.rsa;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

public final class RSAAlgorithm
{

  /**
   * Holds the constant 1, used to form p - 1 and q - 1 when reducing the exponent for each prime.
   */
  private static final BigInteger ONE = BigInteger.valueOf(1);

  /**
   * Runtime switch for the native path; it is read on every call and flipped only by
   * enable/disableHardwareAcceleration, so it changes nothing while the library is absent.
   */
  private static boolean fsyshw = true;

  // Maximum input/modulus length handled by the native library.
  final private static int MAX_FSYSHW_RSA_KEY_SIZE_BITS = 2048;
  // Maximum length of each private CRT component handled by the native library.
  final private static int MAX_RSA_PRIVATE_KEY_LENGTH_BITS = 1024;

  /**
   * Fixed once at class load; when false every computation takes the BigInteger path without
   * attempting a native call.
   */
  private static final boolean fsysCryptoLoaded;

  static {
    boolean temp;

    try {

      // A missing library is not fatal here: the error is caught and the class falls back to
      // software arithmetic.
      System.loadLibrary("fsyscrypto");
      temp = true;
    } catch (UnsatisfiedLinkError le) {
      temp = false;
    }
    fsysCryptoLoaded = temp;

  }


  // disable default constructor
  private RSAAlgorithm() {}


  private static native int fsysRsaExp(byte[] pbRsaInputData, int dwRsaModulusBitLen,
                                       byte[] pbRsaModulus, int dwRsaModulusBitLen_1,
                                       byte[] pbRsaExponent, int dwRsaExponentBitLen,
                                       byte[] pbResultData, int dwResultDataBitLen);

  /**
   * Returns a positive bit count on success; the callers treat zero or a negative value as failure
   * and recompute in software. The result buffer is filled in reversed byte order, which getResult
   * undoes.
   */
  private static native int fsysRsaCrtExp(byte[] pbRsaInputData,
                                          int dwRsaModulusBitLen,
                                          byte[] pbRsaPrimeP,
                                          int dwRsaPrimePBitLen,
                                          byte[] pbRsaPrimeQ,
                                          int dwRsaPrimeQBitLen,
                                          byte[] pbRsaExponentP,
                                          int dwRsaExponentPBitLen,
                                          byte[] pbRsaExponentQ,
                                          int dwRsaExponentQBitLen,
                                          byte[] pbRsaCoeff,
                                          int dwRsaCoeffBitLen,
                                          byte[] pbResultData,
                                          int dwResultDataBitLen);


  /**
   * Performs core RSA computation (modular exponentiation).
   * 
   * @param x Input number of core RSA calculation algorithm 
   *          with length less then modulus <code>n</code>. 
   * @param n RSA modulus of core RSA calculation algorithm 
   * @param exp RSA private or public exponent of core RSA calculation algorithm  
   * @param p RSA (private) prime p
   * @param q RSA (private) prime q
   * @param u RSA (private) coefficient u
   */
  public static BigInteger rsa(BigInteger x, BigInteger n, BigInteger exp,
      BigInteger p, BigInteger q, BigInteger u) {
    
    // Without the prime p there is no CRT form, so plain modular exponentiation with the full
    // exponent is used.
    if (p == null) {
      return rsa(x, n, exp);
    }

    // Reducing exp modulo p - 1 gives d mod (p-1); for example exp 17 with p 11 gives 17 mod 10 =
    // 7. Both values stay below their prime, so they fit the native length limits.
    BigInteger exponentP = exp.mod(p.subtract(ONE));
    BigInteger exponentQ = exp.mod(q.subtract(ONE));

    return rsa(x, n, exp, p, q, exponentP, exponentQ, u);
  }

  public static BigInteger rsa(BigInteger x, BigInteger modulus,
                               BigInteger exp, BigInteger primeP,
                               BigInteger primeQ, BigInteger primeExponentP,
                               BigInteger primeExponentQ, BigInteger crtCoefficient) {

    /*
     * NOTE: The case when the length of input 
     *       has more bits than modulus is ignored.
     */

    // The coefficient is expected to be q^-1 mod p; if it is not,
    // the primes (and their exponents) are swapped.

    BigInteger p = null;
    BigInteger q = null;
    BigInteger exponentP = null;
    BigInteger exponentQ = null;

    // The recombination below needs crtCoefficient = q^-1 mod p. If it was given as p^-1
    // mod q, swapping roles makes it match. modInverse throws ArithmeticException when q has no
    // inverse mod p.
    if (crtCoefficient.equals(primeQ.modInverse(primeP))) {
      p = primeP;
      q = primeQ;
      exponentP = primeExponentP;
      exponentQ = primeExponentQ;
    } else {
      p = primeQ;
      q = primeP;
      exponentP = primeExponentQ;
      exponentQ = primeExponentP;
    }

    int modulusBitLength = modulus.bitLength();

    // Every argument must fit the native widths: modulus and input at most 2048 bits, and each CRT
    // component at most 1024 bits. Otherwise the software path below runs.
    if (fsysCryptoLoaded && fsyshw && modulusBitLength <= MAX_FSYSHW_RSA_KEY_SIZE_BITS
        && x.bitLength() <= MAX_FSYSHW_RSA_KEY_SIZE_BITS
        && p.bitLength() <= MAX_RSA_PRIVATE_KEY_LENGTH_BITS
        && q.bitLength() <= MAX_RSA_PRIVATE_KEY_LENGTH_BITS
        && exponentP.bitLength() <= MAX_RSA_PRIVATE_KEY_LENGTH_BITS
        && exponentQ.bitLength() <= MAX_RSA_PRIVATE_KEY_LENGTH_BITS
        && crtCoefficient.bitLength() <= MAX_RSA_PRIVATE_KEY_LENGTH_BITS) {
      // Sized to hold modulusBitLength bits: modulus bits divided by 8, rounded up.
      byte[] rbyte = new byte[modulusBitLength + 7 >> 3];
      try {
        int rhwBits =
            fsysRsaCrtExp(x.toByteArray(), x.bitLength(),
                          p.toByteArray(), p.bitLength(),
                          q.toByteArray(), q.bitLength(),
                          exponentP.toByteArray(), exponentP.bitLength(),
                          exponentQ.toByteArray(), exponentQ.bitLength(),
                          crtCoefficient.toByteArray(), crtCoefficient.bitLength(),
                          rbyte, modulusBitLength);
        // A non-positive return value, or an UnsatisfiedLinkError from the call, leaves the result
        // to the software computation.
        if (rhwBits > 0) {
          return getResult(rbyte);
        }
      } catch (UnsatisfiedLinkError le) {}
    }

    // software CRT computation
    BigInteger result1 = x.mod(p).modPow(exponentP, p);
    BigInteger result2 = x.mod(q).modPow(exponentQ, q);


    // When both residues agree, x^d mod n equals that shared value, so no recombination is needed.
    if (result1.equals(result2)) {
      return result2;
    }

    // Garner recombination: h = (m1 - m2) * qInv mod p, then m = m2 + q*h. The result lies in [0,
    // n) because m2 < q and h < p. For example p=5, q=3, qInv=2, m1=3, m2=2 gives h=(1*2) mod 5=2
    // and m=2+3*2=8.
    BigInteger y1 = result1.subtract(result2).mod(p);

    BigInteger y2 = y1.multiply(crtCoefficient).mod(p);

    return q.multiply(y2).add(result2);
  }



  /**
   * Performs core RSA computation (plain RSA modular exponentiation).
   * 
   * @param x Input number of core RSA calculation algorithm 
   *          with length less then modulus <code>n</code>. 
   * @param n RSA modulus of core RSA calculation algorithm 
   * @param exp RSA private or public exponent of core RSA calculation algorithm  
   */
  public static BigInteger rsa(BigInteger x, BigInteger n, BigInteger exp) {
    // The native call gets the modulus bit length twice, once for the input width and once for the
    // modulus width.
    int modulusBitLength = n.bitLength();

    // If input or modulus size exceeds MAX_FSYSHW_RSA_KEY_SIZE_BITS bits,
    // software implementation will be used.

    if (fsysCryptoLoaded && fsyshw && modulusBitLength <= MAX_FSYSHW_RSA_KEY_SIZE_BITS
        && x.bitLength() <= MAX_FSYSHW_RSA_KEY_SIZE_BITS
        && exp.bitLength() <= MAX_FSYSHW_RSA_KEY_SIZE_BITS) {
      // Native implementation (same input output mapping):
      byte[] rbyte = new byte[modulusBitLength + 7 >> 3];
      try {
        int rhwBits =
            fsysRsaExp(x.toByteArray(), x.bitLength(), n.toByteArray(),
                       modulusBitLength,
                       exp.toByteArray(), exp.bitLength(), rbyte, modulusBitLength);
        if (rhwBits > 0) {
          return getResult(rbyte);
        }
      } catch (UnsatisfiedLinkError le) {}
    }

    // BigInteger.modPow throws ArithmeticException when n is not positive, and also when exp is
    // negative and x has no inverse mod n.
    return x.modPow(exp, n); // software implementation !
  }

  /**
   * Converts the byte-reversed native result into a BigInteger.
   */
  private static BigInteger getResult(byte[] rbyte) {
    BigInteger r = null;

    // The native routine writes the least significant byte first, while BigInteger expects the
    // most significant byte first.
    swapBytes(rbyte);
    // If the top bit is set, the array would be read as a negative two's-complement value, so the
    // magnitude constructor keeps it non-negative.
    if ((rbyte[0] & 0x80) == 0) {
      r = new BigInteger(rbyte);
    } else {
      r = new BigInteger(1, rbyte);
    }
    return r;
  }



  /**
   * Support method for swapping left to right order of bytes in given array.
   */
  public static void swapBytes(byte[] buffer) {
    // Reverses the array in place. Arrays of length 0 or 1 are left as they are.
    int lowIndex = 0;
    int highIndex = buffer.length - 1;
    while (lowIndex < highIndex) {
      byte temp = buffer[highIndex];
      buffer[highIndex] = buffer[lowIndex];
      buffer[lowIndex] = temp;
      lowIndex++;
      highIndex--;
    }
  }

  public static void enableHardwareAcceleration() {
    fsyshw = true;
  }

  public static void disableHardwareAcceleration() {
    fsyshw = false;
  }
  
  /**
   * Load generator that repeats the six-argument CRT path with fixed key material. It only
   * exercises the code and never checks the result.
   */
  public static class PerformanceThread extends Thread {

    private static final BigInteger x = new BigInteger("92992033097101478522906753484976345796870565319025819125874574377818212104038659050881316128266912133991841624123662382229303482155770265192969958308011352387315254018156965416277975240213393156402793698059068865274119032245934011104702432827760821190137693498378408522132279339379714482243476098257489609932");
    private static final BigInteger n = new BigInteger("99561048258801168948480652739018299054046729419183370591134503824002869361671031035722595601695979940280228361409861272776833615944481759272499566363276498092132367325253979117405270313146660076173677574638069412353629012141834035941094776066794857433004497769997116428619729265659661087582309111502908647133");
    private static final BigInteger exp = new BigInteger("44192301964516624268906147491921240207550229012680535430308111696297411687001392996767784702585349595842834475691790353923403419256679042025680339129159295426666466472107503425619235712002614519369101945073406125691281377275503713679702092112763004283470047692626464208826051705273315365562337442713644532473");
    private static final BigInteger p = new BigInteger("8798371530757545936643514533407232899140531029773933668799945358403632876536321249886097230936173042420665934438960128135497250921770752472398897708122851");
    private static final BigInteger q = new BigInteger("11315849519510901254849112192703180335436986998636927301359763736142283289335871937154981796681255638374263510577611020540120815158391671400515179139275583");
    private static final BigInteger u = new BigInteger("1471116395838094334097374494668301236077054778587099884686662514875368250928254394559590055336658440252768013634773106552158000451664920664548989442385373");
    private int _loops;
    
    public PerformanceThread(int loops) {
      _loops = loops;
    }
    
    public void run() {
      for (int i = 0; i < _loops; i++) {
        rsa(x, n, exp, p, q, u);
      }
    }
  }
  
  public static void main(String [] args) {
    
    // args[0] gives the thread count and args[1] the loops per thread. If an argument is missing
    // or not a number, the parse throws before any thread starts.
    int threads = Integer.parseInt(args[0]);
    int loops = Integer.parseInt(args[1]);
    
    PerformanceThread [] perfThreads = new PerformanceThread[threads];
    
    for (int i = 0; i < threads; i++) {
      perfThreads[i] = new PerformanceThread(loops);
    }
    
    long start = System.currentTimeMillis();
    
    for (int i = 0; i < threads; i++) {
      perfThreads[i].start();
    }
    
    for (int i = 0; i < threads; i++) {
      try {
        perfThreads[i].join();
      }
      catch (InterruptedException e) {
        
      }
    }
    
    long end = System.currentTimeMillis();

    long time = end - start;
    
    System.out.println("Total time: " + time + " milliseconds" );

    // Integer division truncates to whole seconds; the rate below uses the measured milliseconds.
    time = time / 1000L;
    
    System.out.println("Total time: " + time + " seconds" );
    
    System.out.println((long) threads * loops);
    double requestPerSeconds = (double) threads * loops * 1000 / (end - start);
    
    System.out.println("Requests per s: " + requestPerSeconds + "tps");
  }
  
  /**
   * Generates a key, then only initialises a signature and feeds it data without ever signing.
   * Exceptions are printed, not rethrown.
   */
  private static void doItPrivate1() {
    
    String keyAlgorithm = "RSA";
    String signAlgorithm = "SHA1WITHRSA";
    
    try {
      KeyPairGenerator gen = KeyPairGenerator.getInstance(keyAlgorithm);
      gen.initialize(1024);
      KeyPair pair = gen.generateKeyPair();
 
      Signature sig = Signature.getInstance(signAlgorithm);
      sig.initSign(pair.getPrivate()); 
      sig.update("password".getBytes());
    }
    catch (Throwable t) {
      t.printStackTrace();
    }
    
    
    
  }

}
// end class RSAAlgorithm
