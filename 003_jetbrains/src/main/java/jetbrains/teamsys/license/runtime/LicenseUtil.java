/*
 * Shared arithmetic for the licence scheme: MD5 digests read as non-negative BigIntegers, random
 * prime generation checked with a Miller-Rabin test, and power-of-two helpers. LicenseGenerator
 * and LicenseChecker use the digests to seal and verify licence fields. generatePrivateKeyPair
 * supplies the two primes that the generator multiplies into the modulus. All randomness comes
 * from one SecureRandom shared by every method.
 */
package jetbrains.teamsys.license.runtime;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;

public class LicenseUtil {

  public static final int PUBLIC_KEY_BITLEN = 1024;
  /**
   * Digest width, which is also the width of each digest field packed into a licence.
   */
  public static final int MD5_BITLEN = 128;
  public static final BigInteger ZERO = BigInteger.valueOf(0);
  public static final BigInteger ONE = BigInteger.valueOf(1);
  public static final BigInteger TWO = BigInteger.valueOf(2);
  public static final BigInteger THREE = BigInteger.valueOf(3);
  public static final BigInteger FOUR = BigInteger.valueOf(4);

  // product of the odd primes up to 23, used to sieve out candidates with small factors
  private final static BigInteger FIRST_PRIMES_MULTIPLE = BigInteger.valueOf(3 * 5 * 7 * 11 * 13 * 17 * 19 * 23);

  private static Random rnd = new SecureRandom();

  static {
    // warm up the generator
    for (int i = 0; i < 1000; i++) {
      rnd.nextLong();
    }
  }    

  private LicenseUtil() {
  }

  /**
   * Digests the UTF-8 bytes of the name and reads the result as an unsigned 128-bit number; the
   * signum argument 1 keeps it non-negative.
   */
  public static BigInteger getUsernameMD5(String username) {
    MessageDigest md5 = getMD5();
    try {
      md5.update(username.getBytes("UTF-8"));
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
    return new BigInteger(1, md5.digest());
  }

  /**
   * Digests the licence number's two's-complement bytes, so the same value always gives the same
   * digest.
   */
  public static BigInteger getLicenseMD5(BigInteger license) {
    MessageDigest md5 = getMD5();
    md5.update(license.toByteArray());
    return new BigInteger(1, md5.digest());
  }

  /**
   * Calls generatePrime with bitLen 511 and then 513. Both searches share one candidate counter,
   * so the progress count runs on across them. A null progress callback turns reporting off.
   */
  public static BigInteger[] generatePrivateKeyPair(final _FunctionTypes._void_P1_E0<? super String> progress) {
    final BigInteger[] result = new BigInteger[2];
    final int smallerPrimeLen = PUBLIC_KEY_BITLEN / 2 - 1;

    // A one-element array lets the anonymous callbacks increment a shared counter.
    final int[] candidates = new int[1];
    result[0] = generatePrime(smallerPrimeLen, progress == null ? null :
      new _FunctionTypes._void_P1_E0<String>() {
        public void invoke(String s) {
          progress.invoke("Generating first prime: " + s + ". Total candidates: " + (++candidates[0]));
        }
      }
    );

    final _FunctionTypes._void_P1_E0<? super String> progress1 = new _FunctionTypes._void_P1_E0<String>() {
      public void invoke(String s) {
        progress.invoke("Generating second prime: " + s + ". Total candidates: " + (++candidates[0]));
      }
    };


    result[1] = generatePrime(smallerPrimeLen + 2, progress == null ? null : progress1);

    return result;
  }

  /**
   * Looks for a pair where both t and result = 2t+1 are probable primes. t is odd with its top bit
   * at position bitLen-1, and both numbers must pass a small-prime sieve and 1000 Miller-Rabin
   * rounds. Stepping t by 2 keeps it odd and moves result by 4. Example: t = 29 gives result 59,
   * and both are prime and coprime to the sieve product.
   */
  public static BigInteger generatePrime(int bitLen, _FunctionTypes._void_P1_E0<? super String> progress) {
    int candidates = 0;

    BigInteger t = new BigInteger(bitLen - 1, rnd).setBit(0).setBit(bitLen - 1);
    BigInteger result = ONE.add(t.shiftLeft(1));
    while (true) {
      if (progress != null) {
        progress.invoke(++candidates + " candidates");
      }
      // The cheap gcd sieve runs first: any factor from 3 to 23 rejects the pair before the costly
      // test.
      if (FIRST_PRIMES_MULTIPLE.gcd(t).equals(ONE) && FIRST_PRIMES_MULTIPLE.gcd(result).equals(ONE)) {
        // Miller-Rabin test in 1000 random bases
        if (isStrongPseudoprimeInNRandomBases(result, 1000) && isStrongPseudoprimeInNRandomBases(t, 1000)) {
          return result;
        }
      }
      t = t.add(TWO);
      result = result.add(FOUR);
    }
  }

  /**
   * The bases are random longs made non-negative. An n of zero or less returns true without any
   * test.
   */
  public static boolean isStrongPseudoprimeInNRandomBases(BigInteger candidate, int n) {
    while (n > 0) {
      --n;
      if (!isStrongPseudoprime(candidate, BigInteger.valueOf(Math.abs(rnd.nextLong())))) {
        return false;
      }
    }
    return true;
  }

  /**
   * Writes candidate-1 as d times a power of two, with d odd. It accepts when base^d is 1 or -1
   * modulo candidate, or when base^(d*2^k) equals -1 for some exponent below candidate-1. Example:
   * for candidate 13 and base 2, d = 3 and 2^3 mod 13 = 8; then 2^6 mod 13 = 12, which is -1, so
   * it returns true.
   */
  public static boolean isStrongPseudoprime(BigInteger candidate, BigInteger base) {
    BigInteger minus_one = candidate.subtract(ONE);
    BigInteger d = minus_one;
    while (d.signum() > 0 && !d.testBit(0)) {
      d = d.shiftRight(1);
    }
    BigInteger t = base.modPow(d, candidate);
    if (!t.equals(ONE) && !t.equals(minus_one)) {
      for (BigInteger i = d.shiftLeft(1); i.compareTo(minus_one) < 0; i = i.shiftLeft(1)) {
        if (base.modPow(i, candidate).equals(minus_one)) {
          return true;
        }
      }
      return false;
    }
    return true;
  }

  /**
   * Gives a positive value for exponents 0 to 62; an exponent of 63 gives Long.MIN_VALUE.
   */
  public static long powerOf2(int exponent) {
    return 1L << exponent;
  }

  /**
   * Every Java platform must provide MD5, so the wrapped exception is not expected in practice.
   */
  private static MessageDigest getMD5() {
    try {
      return MessageDigest.getInstance("MD5");
    } catch (NoSuchAlgorithmException e) {
      throw new RuntimeException(e);
    }
  }
}
