/*
 * Supplies issue-ID completions when input ends where an issue ID was expected.
 */
package jetbrains.charisma.smartui.commands;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.mps.parser.runtime.base.SuggestItem;

public class UnexpectedIssueIdEofCell extends UnexpectedEofCell {
  public UnexpectedIssueIdEofCell(int lastToken, int eof, CommandType type, BaseField category, String whatIsExpected) {
    super(lastToken, eof, type, category, whatIsExpected);
  }

  @Override
  public Iterable<SuggestItem> getSuggestions(final int pos) {
    // Nothing follows the end of input, so this passes null tokens, -1 bounds, an empty span at
    // pos, zero match and empty typed text.
    return AnyIssueIdCell.getSuggestions(null, -1, -1, getContext(), pos, pos, 0, 15, "");
  }
}
