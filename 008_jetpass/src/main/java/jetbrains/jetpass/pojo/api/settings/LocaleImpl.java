/*
 * Bean for a locale: a name plus language and region strings, each set on its own.
 */
package jetbrains.jetpass.pojo.api.settings;

import jetbrains.jetpass.api.settings.Locale;

public class LocaleImpl implements Locale {
  private String myName;
  private String myLanguage;
  private String myRegion;

  public LocaleImpl() {
  }

  /**
   * Sets only the name; language and region stay null until their setters run, and nothing derives
   * them from the name.
   */
  public LocaleImpl(final String name) {
    setName(name);
  }

  public String getName() {
    return myName;
  }

  public void setName(final String value) {
    myName = value;
  }

  public String getLanguage() {
    return myLanguage;
  }

  public void setLanguage(final String value) {
    myLanguage = value;
  }

  public String getRegion() {
    return myRegion;
  }

  public void setRegion(final String value) {
    myRegion = value;
  }
}
