package jetbrains.charisma.license.runtime;

/**
 * Feature bits of the licence key's flags field; each flag owns one bit, in declaration order.
 */
public enum LicenseFlags {
  LDAP_INTEGRATION(),
  HOSTED_SOLUTION(),
  CHANGE_LOGO_FORBIDDEN(),
  BAN_GUEST_FORBIDDEN(),
  HTTPS_ENABLED(),
  TRACKER_DISABLED(),
  AGILE_DISABLED();

  LicenseFlags() {
  }

  /**
   * True when this flag's bit is set in the flags read from a key.
   */
  public boolean checkFlag(long flags) {
    return (flags & (1L << ordinal())) != 0;
  }
}
