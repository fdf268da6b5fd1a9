/*
 * Request body for a "command" element: a command string and a silent flag. When an element is
 * absent, command stays null and silent stays false.
 */
package jetbrains.charisma.rest;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(
  name = "command"
)
public class IssueCommand {
  @XmlElement
  private String command = null;
  @XmlElement(name = "silent")
  private boolean silentApply = false;

  public IssueCommand() {
  }

  public String getCommand() {
    return command;
  }

  public boolean isSilent() {
    return silentApply;
  }
}
