/*
 * Offers linked-issue-ID completions for an unexpected token, like the plain issue-ID cell, but
 * also forwards link details taken from the command type.
 */
package jetbrains.charisma.smartui.commands;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.mps.parser.runtime.base.SuggestItem;

public class UnexpectedLinkedIssueIdCell extends UnexpectedCell {
  public UnexpectedLinkedIssueIdCell(int tokenNum, CommandType type, BaseField category, String description) {
    super(tokenNum, type, category, description);
  }

  @Override
  public Iterable<SuggestItem> getSuggestions(final int pos) {
    // Same arguments as the plain issue-ID case, plus the command type's link prototype and
    // getOuward value, so the suggestions depend on the link the command names.
    return LinkedIssueIdCell.getSuggestions(getTokens(), this.startToken, this.stopToken, getContext(), getStartOffset(pos), getEndOffset(pos), getMatch(pos), 15, getText(this.startToken, pos), this.commandType.getLinkPrototype(), this.commandType.getOuward());
  }
}
