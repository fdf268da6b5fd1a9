/*
 * The cell owns no caret position and never suggests anything. Its start and end both equal the
 * command text length, and its start token equals the token count, so it always sits past the last
 * real cell.
 */
package jetbrains.charisma.smartui.commands;

import jetbrains.mps.parser.runtime.base.SuggestItem;

/**
 * The cell of a comment added with a command. The comment is not part of the command text, so the
 * cell is empty and sits after the last token.
 */
public class CommentCell extends AbstractCell {
  public CommentCell() {
  }

  public boolean containsPos(int pos) {
    return false;
  }

  public Iterable<SuggestItem> getSuggestions(int pos) {
    return SuggestItem.EMPTY;
  }

  public String getDebugDescription() {
    return "comment";
  }

  public int getStartToken() {
    return getTokens().size();
  }

  public int getStart() {
    // Read from the owning command's list, so this must only be called once the cell belongs to a
    // command.
    return command.getCommandList().getText().length();
  }

  public int getEnd() {
    return getStart();
  }
}
