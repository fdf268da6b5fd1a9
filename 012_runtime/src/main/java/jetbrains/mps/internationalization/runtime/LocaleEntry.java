/*
 * JAXB bean for one supported locale; the adapter on setLocale converts between the locale's
 * string form and java.util.Locale during binding.
 */
package jetbrains.mps.internationalization.runtime;

import java.util.Locale;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * One locale of translations/supportedLocales.xml: a "localeEntry" element with a "locale" child
 * in the Locale.toString form (e.g. de_DE) and a "name" child shown to users (e.g. Deutsch).
 */
public class LocaleEntry {
  /**
   * Both fields start null, so an entry missing a child element leaves that field null.
   */
  private Locale locale;
  private String name;

  public LocaleEntry() {
  }

  public Locale getLocale() {
    return locale;
  }

  @XmlJavaTypeAdapter(LocaleAdapter.class)
  public void setLocale(Locale locale) {
    this.locale = locale;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }
}
