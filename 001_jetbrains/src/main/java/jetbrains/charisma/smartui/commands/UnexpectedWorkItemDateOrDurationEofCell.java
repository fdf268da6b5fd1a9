/*
 * When input ends where a work item date or duration is expected, offers values from its trees,
 * filtered by a predicate built from the context; command type and category are passed to super as
 * null.
 */
package jetbrains.charisma.smartui.commands;

import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.youtrack.timetracking.periodField.WorkTypeFieldValue;

public class UnexpectedWorkItemDateOrDurationEofCell extends UnexpectedEofCell {
  private Iterable<String> trees;
  private final Context context;

  public UnexpectedWorkItemDateOrDurationEofCell(int lastToken, int eof, String whatIsExpected, Iterable<String> trees, Context context) {
    super(lastToken, eof, null, null, whatIsExpected);
    this.trees = trees;
    this.context = context;
  }

  @Override
  SuggestCollector addThisCellSuggestions(SuggestCollector collector, int pos) {
    // This cell's index is used as both start and end, so suggestions apply to this one cell; the
    // predicate is rebuilt from the context on each call.
    final int thisCellIndex = this.command.getCommandList().getCellIndex(this);
    return addSuggestions(collector, pos, this.trees, WorkTypeFieldValue.createPredicate(this.context), thisCellIndex, thisCellIndex);
  }
}
