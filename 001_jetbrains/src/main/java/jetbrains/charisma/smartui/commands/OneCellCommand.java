/*
 * Wraps one typed cell as a whole command and passes the list, the executor and that cell on to
 * the base Command.
 */
package jetbrains.charisma.smartui.commands;

/**
 * A command made of a single cell, e.g. a space or a comment.
 */
public class OneCellCommand<T extends ICell> extends Command {
  public OneCellCommand(ICommandList commandList, T cell, ICommandExecutor executor) {
    super(commandList, executor, cell);
  }
}
