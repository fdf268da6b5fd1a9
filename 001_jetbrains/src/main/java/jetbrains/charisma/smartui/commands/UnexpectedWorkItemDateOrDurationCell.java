/*
 * Stands for an unexpected token where a work item date or duration may go, and suggests values
 * from its trees filtered by a predicate that WorkTypeFieldValue builds from the stored context.
 */
package jetbrains.charisma.smartui.commands;

import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.youtrack.timetracking.periodField.WorkTypeFieldValue;

public class UnexpectedWorkItemDateOrDurationCell extends UnexpectedCell {
  private final Iterable<String> trees;
  private final Context context;

  public UnexpectedWorkItemDateOrDurationCell(int tokenNum, String description, Iterable<String> trees, Context context) {
    super(tokenNum, null, null, description);
    this.trees = trees;
    this.context = context;
  }

  @Override
  SuggestCollector addThisCellSuggestions(SuggestCollector collector, int pos) {
    // The cell's own index in the command list is passed as both bounds, so suggestions cover only
    // this cell; this.command must be set before this runs.
    final int thisCellIndex = this.command.getCommandList().getCellIndex(this);
    return addSuggestions(collector, pos, this.trees, WorkTypeFieldValue.createPredicate(this.context), thisCellIndex, thisCellIndex);
  }
}
