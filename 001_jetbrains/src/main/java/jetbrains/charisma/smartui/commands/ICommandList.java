/*
 * CommandUtil.parse produces these lists and its helpers consume them. Cells and suggestions are
 * looked up by caret position. applyCommandToIssue calls execute only when hasErrors is false.
 */
package jetbrains.charisma.smartui.commands;

import java.util.List;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.PrefixTrees;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.mps.parser.runtime.base.SuggestItem;
import jetbrains.mps.parser.runtime.lexer.Word;

/**
 * A parsed command text: its commands in input order, their cells, and running them on the
 * context's selected issues.
 */
public interface ICommandList {
  Context getContext();

  List<Word> getTokens();

  void addCommand(ICommand command);

  void removeCommand(ICommand command);

  String getText();

  PrefixTrees.Data getPrefixTrees();

  Iterable<ICommand> getCommands();

  ICommandExecutor getCommandExecutor(BaseField field);

  ICell findCell(int pos);

  ICell getLastCell();

  Iterable<ICell> getCells();

  int getCellIndex(ICell cell);

  ICell getCell(int index);

  void execute();

  /**
   * CommandUtil.applyCommandToIssue passes its flush argument here, true by default.
   */
  void execute(boolean flushPages);

  String getDebugDescription();

  Iterable<SuggestItem> getSuggestions(int cursorPos);

  boolean hasErrors();

  boolean onlyTrivialCommand();
}
