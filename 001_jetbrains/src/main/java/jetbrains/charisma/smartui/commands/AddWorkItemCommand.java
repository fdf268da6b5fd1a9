/*
 * Adds no behavior to Command; the subclass only passes the list, executor and cells to the
 * superclass.
 */
package jetbrains.charisma.smartui.commands;

/**
 * The command adding a work item: its type, date, duration and description cells are described
 * and run by one executor.
 */
public class AddWorkItemCommand extends Command {
  public AddWorkItemCommand(ICommandList commandList, ICommandExecutor executor, ICell... cells) {
    super(commandList, executor, cells);
  }
}
