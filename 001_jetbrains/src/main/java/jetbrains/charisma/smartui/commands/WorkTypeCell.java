/*
 * A work-item cell that adds nothing to WorkItemValueCell's checks and messages.
 */
package jetbrains.charisma.smartui.commands;

public class WorkTypeCell extends WorkItemValueCell {
  public WorkTypeCell(int startToken, int endToken, Iterable<String> trees) {
    super(startToken, endToken, trees);
  }
}
