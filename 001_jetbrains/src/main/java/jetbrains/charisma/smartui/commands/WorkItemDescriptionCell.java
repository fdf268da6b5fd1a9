/*
 * Marks a span of tokens as a work item description. It offers no completions, is underlined in
 * the "field" style and shows its text with a "description:" prefix in debug output.
 */
package jetbrains.charisma.smartui.commands;

import jetbrains.mps.parser.runtime.base.SuggestItem;

public class WorkItemDescriptionCell extends AbstractTokensCell {

  public WorkItemDescriptionCell(int startToken, int endToken) {
    super(startToken, endToken, null, null);
  }

  @Override
  public Iterable<SuggestItem> getSuggestions(int pos) {
    // The description is free text, so there is nothing to suggest.
    return SuggestItem.EMPTY;
  }

  @Override
  public String getDebugDescription() {
    return "description:" + super.getCellText();
  }

  @Override
  public String getUnderlineStyle() {
    return "field";
  }
}
