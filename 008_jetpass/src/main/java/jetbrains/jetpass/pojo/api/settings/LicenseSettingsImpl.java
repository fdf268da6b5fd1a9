package jetbrains.jetpass.pojo.api.settings;

import jetbrains.jetpass.api.settings.LicenseSettings;

import org.jetbrains.annotations.Nullable;

/**
 * An instance of the <code>LicenseSettingsImpl</code> class represents the license settings.
 *
 */
public class LicenseSettingsImpl extends SettingsImpl implements LicenseSettings {
  /**
   * Creates an instance of the <code>LicenseSettingsImpl</code> class.
   */
  public LicenseSettingsImpl() {
  }

  /**
   * Creates an instance of the <code>LicenseSettingsImpl</code> class.
   *
   * @param licenseName license name.
   * @param licenseKey license key.
   */
  public LicenseSettingsImpl(final String licenseName, final String licenseKey) {
    // Both values go through the public setters, so any override of setLicenseName or
    // setLicenseKey also runs here.
    setLicenseName(licenseName);
    setLicenseKey(licenseKey);
  }

  /**
   * Always returns null in this class, so callers must handle a missing license info.
   */
  @Nullable
  public LicenseSettings.LicenseInfo getLicenseInfo() {
    return null;
  }

  private String myLicenseName;

  public String getLicenseName() {
    return myLicenseName;
  }

  public void setLicenseName(final String value) {
    myLicenseName = value;
  }

  private String myLicenseKey;

  public String getLicenseKey() {
    return myLicenseKey;
  }

  public void setLicenseKey(final String value) {
    myLicenseKey = value;
  }
}
