/*
 * A JAXB-bound holder for the bundled locale list. Each item is read from and written to a
 * localeEntry XML element.
 */
package jetbrains.mps.internationalization.runtime;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;

public class Locales {
  private List<LocaleEntry> bundledLocales;

  public Locales() {
  }

  public List<LocaleEntry> getBundledLocales() {
    return bundledLocales;
  }

  @XmlElement(name = "localeEntry")
  public void setBundledLocales(List<LocaleEntry> bundledLocales) {
    this.bundledLocales = bundledLocales;
  }
}
