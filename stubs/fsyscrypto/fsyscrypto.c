/*
 * Stand-in for fsyscrypto, the JNI library of a hardware RSA accelerator. No device is driven:
 * the two native methods of garnono.jce.provider.rsa.RSAAlgorithm are computed with GMP, so the
 * native path of the Java code (and its getResult) can run on any machine.
 *
 * Inputs arrive big-endian, as BigInteger.toByteArray() gives them. The result is written into
 * the first (resultBits + 7) / 8 bytes of the result array, least significant byte first, and the
 * call returns the result's bit count.
 */
#include <jni.h>
#include <stdlib.h>
#include <gmp.h>

static void importBytes(JNIEnv *env, mpz_t z, jbyteArray array)
{
  jsize len = (*env)->GetArrayLength(env, array);
  jbyte *bytes = (*env)->GetByteArrayElements(env, array, NULL);
  mpz_import(z, len, 1, 1, 1, 0, bytes);
  (*env)->ReleaseByteArrayElements(env, array, bytes, JNI_ABORT);
}

static jint exportResult(JNIEnv *env, mpz_t result, jbyteArray array, jint resultBits)
{
  jsize len = (resultBits + 7) / 8;
  jint bits = (jint) mpz_sizeinbase(result, 2);
  jbyte *bytes;

  if (bits > resultBits) {
    return 0;
  }
  bytes = calloc(len > 0 ? len : 1, 1);
  mpz_export(bytes, NULL, -1, 1, 0, 0, result);
  (*env)->SetByteArrayRegion(env, array, 0, len, bytes);
  free(bytes);
  return bits;
}

JNIEXPORT jint JNICALL Java_garnono_jce_provider_rsa_RSAAlgorithm_fsysRsaExp(
    JNIEnv *env, jclass cls, jbyteArray input, jint inputBits, jbyteArray modulus,
    jint modulusBits, jbyteArray exponent, jint exponentBits, jbyteArray result, jint resultBits)
{
  mpz_t x, n, e, r;
  jint bits;

  mpz_inits(x, n, e, r, NULL);
  importBytes(env, x, input);
  importBytes(env, n, modulus);
  importBytes(env, e, exponent);
  mpz_powm(r, x, e, n);
  bits = exportResult(env, r, result, resultBits);
  mpz_clears(x, n, e, r, NULL);
  return bits;
}

JNIEXPORT jint JNICALL Java_garnono_jce_provider_rsa_RSAAlgorithm_fsysRsaCrtExp(
    JNIEnv *env, jclass cls, jbyteArray input, jint inputBits, jbyteArray primeP, jint pBits,
    jbyteArray primeQ, jint qBits, jbyteArray exponentP, jint dPBits, jbyteArray exponentQ,
    jint dQBits, jbyteArray coeff, jint coeffBits, jbyteArray result, jint resultBits)
{
  mpz_t x, p, q, dP, dQ, u, m1, m2;
  jint bits;

  mpz_inits(x, p, q, dP, dQ, u, m1, m2, NULL);
  importBytes(env, x, input);
  importBytes(env, p, primeP);
  importBytes(env, q, primeQ);
  importBytes(env, dP, exponentP);
  importBytes(env, dQ, exponentQ);
  importBytes(env, u, coeff);
  mpz_powm(m1, x, dP, p);
  mpz_powm(m2, x, dQ, q);
  /* h = (m1 - m2) * coeff mod p, result = m2 + h * q */
  mpz_sub(m1, m1, m2);
  mpz_mul(m1, m1, u);
  mpz_mod(m1, m1, p);
  mpz_addmul(m2, m1, q);
  bits = exportResult(env, m2, result, resultBits);
  mpz_clears(x, p, q, dP, dQ, u, m1, m2, NULL);
  return bits;
}
