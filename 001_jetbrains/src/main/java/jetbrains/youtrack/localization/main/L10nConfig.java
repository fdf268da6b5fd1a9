/*
 * Carries the language code and translation URL handed to the client, written by JAXB as
 * attributes; JAXB needs the empty constructor to create instances.
 */
package jetbrains.youtrack.localization.main;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "timeReport")
public class L10nConfig {
  @XmlAttribute
  private String lang;
  @XmlAttribute
  private String translationUrl;

  public L10nConfig() {

  }

  public L10nConfig(String lang, String translationUrl) {
    this.lang = lang;
    this.translationUrl = translationUrl;
  }

  public String getLang() {
    return lang;
  }

  public String getTranslationUrl() {
    return translationUrl;
  }
}
