/*
 * Verifies and decodes a license number. It cubes the number modulo n, then checks a 128-bit
 * digest of the payload and a 128-bit digest of the username. It then reads the packed fields from
 * the remaining bits, lowest bits first. Field widths and order must match those written by
 * LicenseGenerator, so changing one side means changing the other.
 */
package jetbrains.teamsys.license.runtime;

import java.math.BigInteger;
import java.security.GeneralSecurityException;

import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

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

  public LicenseChecker(String username, BigInteger license, BigInteger n) throws GeneralSecurityException {
    // Cubing modulo n undoes the generator's exponent, the inverse of three modulo phi, which
    // recovers the plain packed value.
    license = license.modPow(LicenseUtil.THREE, n);

    BigInteger maskOfMD5 = LicenseUtil.ONE.shiftLeft(128).subtract(LicenseUtil.ONE);

    BigInteger licenseMD5 = license.and(maskOfMD5);
    license = license.shiftRight(128);
    if (!licenseMD5.equals(LicenseUtil.getLicenseMD5(license))) {
      throw new InvalidLicenseException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("LicenseChecker.License_is_invalid", new Object[0]));
    }
    BigInteger usernameMD5 = license.and(maskOfMD5);
    if (!usernameMD5.equals(LicenseUtil.getUsernameMD5(username))) {
      throw new InvalidLicenseException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("LicenseChecker.User_name_is_invalid", new Object[0]), true);
    }
    // Only the field bits remain, and licenseBitLen restarts at 256, the bits already taken by
    // both digests.
    this.license = license.shiftRight(128);

    licenseBitLen = 256;
    productType = (int) getValue(16);
    productVersion = (int) getValue(10);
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
   * Returns the lowest bitlen bits and shifts them off, so calls must follow the write order. A
   * 63-bit field keeps every bit but the sign bit.
   */
  protected long getValue(final int bitlen) {
    licenseBitLen += bitlen;
    long result = license.longValue();
    license = license.shiftRight(bitlen);
    return bitlen < 63 ? result & (1L << bitlen) - 1 : result & Long.MAX_VALUE;
  }

  public long getBroadcastableValue(final int bitlen, final long broadcastValue) {
    long result = getValue(bitlen);
    // A field equal to powerOf2(bitlen) - 1, which the generator writes in place of the broadcast
    // value, decodes back to broadcastValue.
    return result < LicenseUtil.powerOf2(bitlen) - 1 ? result : broadcastValue;
  }
}
