package jetbrains.teamsys.license.runtime;

public enum LicenseFlags {
  LDAP_INTEGRATION(1);
  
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
