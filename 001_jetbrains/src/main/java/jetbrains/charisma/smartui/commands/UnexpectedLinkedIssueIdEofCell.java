/*
 * Supplies linked-issue-ID completions when input ends where a linked issue ID was expected.
 */
package jetbrains.charisma.smartui.commands;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.mps.parser.runtime.base.SuggestItem;

public class UnexpectedLinkedIssueIdEofCell extends UnexpectedEofCell {
  public UnexpectedLinkedIssueIdEofCell(int lastToken, int eof, CommandType type, BaseField category, String whatIsExpected) {
    super(lastToken, eof, type, category, whatIsExpected);
  }

  @Override
  public Iterable<SuggestItem> getSuggestions(final int pos) {
    // With nothing typed, this passes null tokens, -1 bounds, an empty span at pos and empty text,
    // but still forwards the link prototype and getOuward value.
    return LinkedIssueIdCell.getSuggestions(null, -1, -1, getContext(), pos, pos, 0, 15, "", this.commandType.getLinkPrototype(), this.commandType.getOuward());
  }
}
