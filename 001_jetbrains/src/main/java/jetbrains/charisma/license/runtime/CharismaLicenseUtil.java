/*
 * Keeps only the low 12 bits of the encoded value: 4100 (0x1004) gives 4, and 4096 gives 0.
 */
package jetbrains.charisma.license.runtime;

/**
 * Reads the reporter field of the licence key: a 12-bit count of reporter seats.
 */
public class CharismaLicenseUtil {
  /**
   * The largest count the field can hold.
   */
  public static final int MAX_REPORTER_PACK_SIZE = (1 << 12) - 1;

  private CharismaLicenseUtil() {
  }

  public static int decodeReporter(int encoded) {
    return encoded & MAX_REPORTER_PACK_SIZE;
  }
}
