/*
 * Base cell that stores the command it belongs to and reaches shared parsing state through it:
 * prefix trees, context and token list all come from that command's command list. setCommand must
 * run before any of these accessors, because each one dereferences the command. The cell's type is
 * derived from isError, which defaults to false.
 */
package jetbrains.charisma.smartui.commands;

import java.util.List;
import java.util.Map;

import jetbrains.charisma.smartui.keyword.PrefixTrees;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.mps.parser.runtime.lexer.Word;
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterable;

public abstract class AbstractCell implements ICell {
  /**
   * Package-visible, so subclasses in this package read it directly as well as through getCommand.
   */
  ICommand command;

  @Override
  public void setCommand(ICommand command) {
    this.command = command;
  }

  @Override
  public ICommand getCommand() {
    return command;
  }

  Map<String, PrefixIterable> getPrefixGarden() {
    return command.getCommandList().getPrefixTrees().getPrefixGarden();
  }

  PrefixTrees.Data getPrefixTrees() {
    return command.getCommandList().getPrefixTrees();
  }

  Context getContext() {
    return command.getCommandList().getContext();
  }

  List<Word> getTokens() {
    return command.getCommandList().getTokens();
  }

  /**
   * Error cells report ERROR_TYPE and all others NORMAL_TYPE, so subclasses change the type only
   * through isError.
   */
  @Override
  public int getType() {
    if (isError()) {
      return ERROR_TYPE;
    } else return NORMAL_TYPE;
  }

  @Override
  public String getText() {
    return "";
  }

  @Override
  public boolean isError() {
    return false;
  }

  public String getUnderlineStyle() {
    return "";
  }

}
