/*
 * Maps each licence feature to one bit of a long flag word. checkFlag reports whether that bit is
 * set; for example, HTTPS_ENABLED tests the bit worth 16.
 */
package jetbrains.charisma.license.runtime;

public enum LicenseFlags {
  LDAP_INTEGRATION(1),
  HOSTED_SOLUTION(1 << 1),
  CHANGE_LOGO_FORBIDDEN(1 << 2),
  BAN_GUEST_FORBIDDEN(1 << 3),
  HTTPS_ENABLED(1 << 4),
  TRACKER_DISABLED(1 << 5),
  AGILE_DISABLED(1 << 6);
  
  private final long bitMask;

  LicenseFlags(int bitMask) {
    this.bitMask = bitMask;
  }

  public boolean checkFlag(long flags) {
    return (flags & bitMask) != 0;
  }

  public long getBitMask() {
    return bitMask;
  }
}
