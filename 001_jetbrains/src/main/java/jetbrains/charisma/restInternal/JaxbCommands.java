/*
 * JAXB root element "commands" wrapping a list of "command" children, one JaxbCommand per given
 * ICommand and in the same order. The no-argument constructor for JAXB leaves the list null, while
 * the ICommand constructor always yields a list, which may be empty.
 */
package jetbrains.charisma.restInternal;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.smartui.commands.ICommand;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;

@XmlRootElement(name = "commands")
@XmlType(name = "JaxbCommands")
public class JaxbCommands {
  @XmlElement(name = "command")
  private List<JaxbCommand> command;

  public JaxbCommands() {
  }

  public JaxbCommands(Iterable<ICommand> command) {
    // fromListWithValues drains the selector into the ArrayList, so every JaxbCommand is built
    // here rather than lazily at serialization time.
    this.command = ListSequence.fromListWithValues(new ArrayList<JaxbCommand>(), evalCommand(command));
  }

  public List<JaxbCommand> getCommand() {
    return command;
  }

  private Iterable<JaxbCommand> evalCommand(Iterable<ICommand> command) {
    return Sequence.fromIterable(command).select(new ISelector<ICommand, JaxbCommand>() {
      public JaxbCommand select(ICommand it) {
        return new JaxbCommand(it);
      }
    });
  }
}
