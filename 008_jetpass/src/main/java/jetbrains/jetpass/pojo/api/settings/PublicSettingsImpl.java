package jetbrains.jetpass.pojo.api.settings;

import jetbrains.jetpass.api.settings.Locale;
import jetbrains.jetpass.api.settings.PublicSettings;

import org.jetbrains.annotations.Nullable;

/**
 * An instance of the <code>PublicSettingsImpl</code> class represents every settings related to the public settings.
 *
 */
public class PublicSettingsImpl  extends SettingsImpl implements PublicSettings {
  /**
   * Creates an instance of the <code>PublicSettingsImpl</code> class.
   */
  public PublicSettingsImpl() {
  }

  /**
   * Creates an instance of the <code>PublicSettingsImpl</code> class.
   *
   * @param locale locale id.
   */
  public PublicSettingsImpl(final String locale) {
    // The locale id is wrapped in a new LocaleImpl, so getLocale returns that wrapper rather than
    // the string.
    setLocale(new LocaleImpl(locale));
  }

  /**
   * Reads the same field as getHubMotoHidden, so both return the same value and give null until
   * setHubMotoHidden is called.
   */
  @Nullable
  public Boolean isHubMottoHidden() {
    return getHubMotoHidden();
  }

  private Locale myLocale;

  public Locale getLocale() {
    return myLocale;
  }

  public void setLocale(final Locale value) {
    myLocale = value;
  }

  private String myCompanyLogo;

  public String getCompanyLogo() {
    return myCompanyLogo;
  }

  public void setCompanyLogo(final String value) {
    myCompanyLogo = value;
  }

  /**
   * A null value means unset, distinct from true or false.
   */
  private Boolean myHubMotoHidden;

  public Boolean getHubMotoHidden() {
    return myHubMotoHidden;
  }

  public void setHubMotoHidden(final Boolean value) {
    myHubMotoHidden = value;
  }

}
