/*
 * Implementations locate cells by caret position and expose the executor; isError and
 * getFirstErrorCell report parse problems.
 */
package jetbrains.charisma.smartui.commands;

/**
 * One command of a command list: its cells and the executor that applies it to an issue.
 */
public interface ICommand {
  ICell findCell(int position);

  Iterable<ICell> getCells();

  ICell getLastCell();

  /**
   * May be null; CommandUtil.getValidCommands skips such commands.
   */
  ICommandExecutor getCommandExecutor();

  ICommandList getCommandList();

  String getDebugDescription();

  String getText();

  boolean isError();

  ICell getFirstErrorCell();
}
