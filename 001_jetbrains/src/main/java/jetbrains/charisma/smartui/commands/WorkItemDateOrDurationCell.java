/*
 * Suggests work item date or duration values from its trees for a token range that parsed as
 * expected.
 */
package jetbrains.charisma.smartui.commands;

class WorkItemDateOrDurationCell extends WorkItemValueCell {
  public WorkItemDateOrDurationCell(int startToken, int endToken, Iterable<String> trees) {
    super(startToken, endToken, trees);
  }

  @Override
  SuggestCollector addThisCellSuggestions(SuggestCollector collector, int pos) {
    // Passes null where the unexpected variants pass a context predicate, so the values are not
    // filtered, and uses this cell's index as both bounds.
    final int thisCellIndex = this.command.getCommandList().getCellIndex(this);
    return addSuggestions(collector, pos, this.trees, null, thisCellIndex, thisCellIndex);
  }
}
