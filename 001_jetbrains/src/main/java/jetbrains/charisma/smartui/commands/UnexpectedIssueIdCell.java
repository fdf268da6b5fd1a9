/*
 * Offers issue-ID completions for a token the command parser did not expect, using the same
 * suggestion routine as ordinary issue-ID cells.
 */
package jetbrains.charisma.smartui.commands;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.mps.parser.runtime.base.SuggestItem;

public class UnexpectedIssueIdCell extends UnexpectedCell {
  public UnexpectedIssueIdCell(int tokenNum, CommandType type, BaseField category, String description) {
    super(tokenNum, type, category, description);
  }

  @Override
  public Iterable<SuggestItem> getSuggestions(final int pos) {
    // Passes this cell's token span, the offsets and match length at pos, the constant 15, and the
    // text typed from the start token up to pos.
    return AnyIssueIdCell.getSuggestions(getTokens(), this.startToken, this.stopToken, getContext(), getStartOffset(pos), getEndOffset(pos), getMatch(pos), 15, getText(this.startToken, pos));
  }
}
