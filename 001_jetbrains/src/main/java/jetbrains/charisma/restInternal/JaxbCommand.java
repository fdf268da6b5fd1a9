/*
 * JAXB-serializable snapshot of an ICommand as a "command" element, holding a display description,
 * an error flag and a delete flag. All three values are computed once, in the ICommand
 * constructor. The no-argument constructor is there for JAXB and leaves the fields at their
 * defaults.
 */
package jetbrains.charisma.restInternal;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.smartui.commands.DeleteIssueCommandExecutor;
import jetbrains.charisma.smartui.commands.ICommand;

import webr.framework.function.HtmlStringUtil;

@XmlRootElement(name = "command")
@XmlType(name = "JaxbCommand")
public class JaxbCommand {
  @XmlElement(name = "desc")
  private String desc;
  @XmlElement(name = "error")
  private boolean error;
  @XmlElement(name = "isDelete")
  private boolean isDelete;

  public JaxbCommand() {
  }

  public JaxbCommand(ICommand command) {
    desc = evalDesc(command);
    error = evalError(command);
    isDelete = evalIsDelete(command);
  }

  public String getDesc() {
    return desc;
  }

  public boolean getError() {
    return error;
  }

  public boolean getIsDelete() {
    return isDelete;
  }

  private String evalDesc(ICommand command) {
    String res;

    // A command's executor presentation is shown only when the command is not in error and has an
    // executor; otherwise its raw text is shown, after passing through HtmlStringUtil.html.
    if (!command.isError() && command.getCommandExecutor() != null) {
      res = command.getCommandExecutor().getPresentation();
    } else {
      res = HtmlStringUtil.html(command.getText());
    }

    return res;
  }

  private boolean evalError(ICommand command) {
    return command.isError();
  }

  private boolean evalIsDelete(ICommand command) {
    // instanceof is false for null, so a command without an executor is never reported as a
    // delete.
    return command.getCommandExecutor() instanceof DeleteIssueCommandExecutor;
  }
}
