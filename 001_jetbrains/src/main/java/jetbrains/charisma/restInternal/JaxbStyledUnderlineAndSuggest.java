/*
 * Bundles a styled underline and a suggest answer into one underlineAndSuggest element, so both
 * arrive in a single response; a null part is stored as given and JAXB omits its element.
 */
package jetbrains.charisma.restInternal;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "underlineAndSuggest")
@XmlType(name = "JaxbStyledUnderlineAndSuggest")
public class JaxbStyledUnderlineAndSuggest {
  @XmlElement(name = "underline")
  private JaxbStyledUnderline underline;
  @XmlElement(name = "suggest")
  private JaxbSuggest suggest;

  public JaxbStyledUnderlineAndSuggest() {
  }

  public JaxbStyledUnderlineAndSuggest(JaxbStyledUnderline underline, JaxbSuggest suggest) {
    this.underline = underline;
    this.suggest = suggest;
  }

  public JaxbStyledUnderline getUnderline() {
    return underline;
  }

  public JaxbSuggest getSuggest() {
    return suggest;
  }
}
