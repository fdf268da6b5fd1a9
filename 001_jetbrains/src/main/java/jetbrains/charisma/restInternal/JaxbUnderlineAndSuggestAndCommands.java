/*
 * Extends the underline-and-suggest answer with a JaxbCommands part, so one response carries the
 * underline, the suggestions and the commands for a query. Parts are stored as given and may be
 * null, in which case JAXB writes no element for them.
 */
package jetbrains.charisma.restInternal;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "underlineAndSuggestAndCommands")
@XmlType(name = "JaxbUnderlineAndSuggestAndCommands")
public class JaxbUnderlineAndSuggestAndCommands {
  @XmlElement(name = "underline")
  private JaxbUnderline underline;
  @XmlElement(name = "suggest")
  private JaxbSuggest suggest;
  @XmlElement(name = "commands")
  private JaxbCommands commands;

  public JaxbUnderlineAndSuggestAndCommands() {
  }

  public JaxbUnderlineAndSuggestAndCommands(JaxbUnderline underline, JaxbSuggest suggest, JaxbCommands commands) {
    this.underline = underline;
    this.suggest = suggest;
    this.commands = commands;
  }

  public JaxbUnderline getUnderline() {
    return underline;
  }

  public JaxbSuggest getSuggest() {
    return suggest;
  }

  public JaxbCommands getCommands() {
    return commands;
  }
}
