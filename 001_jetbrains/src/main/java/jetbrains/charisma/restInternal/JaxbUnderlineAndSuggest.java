/*
 * Pairs a command underline with completion suggestions in one underlineAndSuggest element. It
 * differs from JaxbStyledUnderlineAndSuggest only in holding the unstyled JaxbUnderline, and a
 * null part is simply omitted.
 */
package jetbrains.charisma.restInternal;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "underlineAndSuggest")
@XmlType(name = "JaxbUnderlineAndSuggest")
public class JaxbUnderlineAndSuggest {
  @XmlElement(name = "underline")
  private JaxbUnderline underline;
  @XmlElement(name = "suggest")
  private JaxbSuggest suggest;

  public JaxbUnderlineAndSuggest() {
  }

  public JaxbUnderlineAndSuggest(JaxbUnderline underline, JaxbSuggest suggest) {
    this.underline = underline;
    this.suggest = suggest;
  }

  public JaxbUnderline getUnderline() {
    return underline;
  }

  public JaxbSuggest getSuggest() {
    return suggest;
  }
}
