/*
 * Builds a licence number for a user from the private primes p and q. beginGeneration must run
 * first: it starts from the user name digest and appends each field above the bits already
 * written. endGeneration then puts the digest of all of that into the low 128 bits and raises the
 * result to the inverse of 3 modulo (p-1)(q-1). LicenseChecker recovers the number by cubing it
 * modulo p*q.
 */
package jetbrains.teamsys.license.runtime;

import java.math.BigInteger;
import java.security.GeneralSecurityException;

public class LicenseGenerator {

  private final BigInteger p;
  private final BigInteger q;
  private BigInteger license;
  private int licenseBitLen;

  public LicenseGenerator(BigInteger p, BigInteger q) {
    this.p = p;
    this.q = q;
  }

  public void beginGeneration(String username, int productType, int productVersion, int productMinorVersion, int buildNumber,
                              int licenseType, long expirationTime) throws GeneralSecurityException {
    license = LicenseUtil.getUsernameMD5(username);
    licenseBitLen = LicenseUtil.MD5_BITLEN;
    if (expirationTime <= 0) {
      throw new ArithmeticException("Bad expiration time");
    }
    addValue(productType, 16);
    addValue(productVersion, 10);
    addBroadcastableValue(productMinorVersion, 10, Integer.MAX_VALUE);
    addBroadcastableValue(buildNumber, 20, Integer.MAX_VALUE);
    addValue(licenseType, 4);
    // The generation time is read from the current clock, so two runs with equal inputs give
    // different licences.
    addValue(System.currentTimeMillis(), 63);
    addValue(expirationTime, 63);
  }

  /**
   * Each value is placed at the current bit offset. Widths below 63 must hold the value, so 10
   * bits accept 0 to 1023; width 63 is not range-checked.
   */
  public void addValue(long value, int bitLen) {
    if (bitLen < 63) {
      if (value < 0 || value >= LicenseUtil.powerOf2(bitLen)) {
        throw new IllegalArgumentException("value is out of bit range");
      }
    }
    license = license.or(BigInteger.valueOf(value).shiftLeft(licenseBitLen));
    licenseBitLen = licenseBitLen + bitLen;
  }


  /**
   * broadcastValue is stored as the all-ones pattern of the field, which the checker maps back.
   */
  public void addBroadcastableValue(long value, int bitLen, long broadcastValue) {
    addValue(value == broadcastValue ? LicenseUtil.powerOf2(bitLen) - 1 : value, bitLen);
  }

  public void endGeneration() throws GeneralSecurityException {
    license = LicenseUtil.getLicenseMD5(license).or(license.shiftLeft(LicenseUtil.MD5_BITLEN));

    final BigInteger phi = p.subtract(LicenseUtil.ONE).multiply(q.subtract(LicenseUtil.ONE));
    // Requires 3 to be coprime with phi; otherwise modInverse throws ArithmeticException.
    final BigInteger oneThird = LicenseUtil.THREE.modInverse(phi);
    final BigInteger n = p.multiply(q);
    license = license.modPow(oneThird, n);
  }

  public BigInteger getLicense() {
    return license;
  }

  public String getLicenseString() {
    return license.toString(16);
  }

}
