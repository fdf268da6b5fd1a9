/*
 * Verifies and decodes a licence number produced by LicenseGenerator. The constructor cubes the
 * licence modulo the public modulus and checks the low 128 bits against the digest of the rest. It
 * then checks the next 128 bits against the user name digest. Finally it reads the fields with
 * getValue in the same order and widths the generator wrote them. Any mismatch throws
 * InvalidLicenseException before a field is read.
 */
package jetbrains.teamsys.license.runtime;

import java.math.BigInteger;
import java.security.GeneralSecurityException;

public class LicenseChecker {

  private BigInteger license;
  private int licenseBitLen;

  private final long generationTime;
  private final long expirationTime;

  private final int productType;
  private final int productVersion;
  private final int productMinorVersion;
  private final int buildNumber;
  private final int licenseType;

  public LicenseChecker(String username, BigInteger license, BigInteger modulus) throws GeneralSecurityException {
    // Cubing undoes the generator's exponent of one third, taken modulo the same modulus.
    license = license.modPow(LicenseUtil.THREE, modulus);
    final BigInteger maskOfMD5 = LicenseUtil.ONE.shiftLeft(LicenseUtil.MD5_BITLEN).subtract(LicenseUtil.ONE);
    BigInteger licenseMD5 = license.and(maskOfMD5);
    license = license.shiftRight(LicenseUtil.MD5_BITLEN);
    if (!licenseMD5.equals(LicenseUtil.getLicenseMD5(license))) {
      throw new InvalidLicenseException("License is invalid");
    }
    // After the shift, the user name digest sits in the low 128 bits.
    BigInteger usernameMD5 = license.and(maskOfMD5);
    if (!usernameMD5.equals(LicenseUtil.getUsernameMD5(username))) {
      throw new InvalidLicenseException("User name is invalid");
    }
    this.license = license.shiftRight(LicenseUtil.MD5_BITLEN);
    // Counts consumed bits, starting after the two 128-bit digest fields.
    licenseBitLen = LicenseUtil.MD5_BITLEN * 2;
    productType = (int) getValue(16);
    productVersion = (int) getValue(10);
    // Minor version and build number read an all-ones field as Integer.MAX_VALUE.
    productMinorVersion = (int) getBroadcastableValue(10, Integer.MAX_VALUE);
    buildNumber = (int) getBroadcastableValue(20, Integer.MAX_VALUE);
    licenseType = (int) getValue(4);
    generationTime = getValue(63);
    expirationTime = getValue(63);
  }

  public Long getGenerationTime() {
    return generationTime;
  }

  public long getExpirationTime() {
    return expirationTime;
  }

  public int getProductType() {
    return productType;
  }

  public int getProductVersion() {
    return productVersion;
  }

  public int getProductMinorVersion() {
    return productMinorVersion;
  }

  public int getBuildNumber() {
    return buildNumber;
  }

  public int getLicenseType() {
    return licenseType;
  }

  /**
   * Reads the lowest bitlen bits and shifts them out, so the calls must follow the generator's
   * order. A width of 63 keeps the low 63 bits of the long, which covers the non-negative
   * timestamps written with that width.
   */
  protected long getValue(int bitlen) {
    licenseBitLen += bitlen;
    long result = license.longValue();
    license = license.shiftRight(bitlen);
    return bitlen < 63 ? result & ((1L << bitlen) - 1) : result & 0x7FFFFFFFFFFFFFFFL;
  }

  /**
   * An all-ones field, such as 1023 for 10 bits, decodes to broadcastValue; smaller values come
   * back unchanged.
   */
  public long getBroadcastableValue(int bitLen, long broadcastValue) {
    long result = getValue(bitLen);
    return result < LicenseUtil.powerOf2(bitLen) - 1 ? result : broadcastValue;
  }

}
