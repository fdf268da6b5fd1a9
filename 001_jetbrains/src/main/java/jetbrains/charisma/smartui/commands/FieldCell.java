/*
 * A tokens cell spanning startToken to stopToken; it changes only its debug text, its underline
 * style and where its suggestions come from.
 */
package jetbrains.charisma.smartui.commands;

import jetbrains.charisma.smartui.keyword.BaseField;
import org.jetbrains.annotations.Nullable;

/**
 * The name of a field in a command, e.g. "State" in "State Fixed"; suggests field names.
 */
public class FieldCell extends AbstractTokensCell {
  public FieldCell(int startToken, int stopToken, @Nullable CommandType commandType, @Nullable BaseField field) {
    super(startToken, stopToken, commandType, field);
  }

  public String getDebugDescription() {
    return "field:" + getCellText();
  }

  public String getUnderlineStyle() {
    // The keyword style, unlike value cells, which use the field style.
    return "keyword";
  }

  SuggestCollector addThisCellSuggestions(SuggestCollector collector, int pos) {
    // Field names for commandType are offered; commandType may be null, as the constructor allows.
    return addFieldsSuggestions(commandType, collector, pos);
  }
}
