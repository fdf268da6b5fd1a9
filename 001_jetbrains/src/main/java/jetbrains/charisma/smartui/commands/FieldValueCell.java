/*
 * Changes only the debug text and the underline style; positions and suggestions come from the
 * inherited tokens cell.
 */
package jetbrains.charisma.smartui.commands;

import jetbrains.charisma.smartui.keyword.BaseField;
import org.jetbrains.annotations.Nullable;

/**
 * The value a command sets, e.g. "Fixed" in "State Fixed"; suggests the values of its field, or
 * of all fields when no field was named.
 */
public class FieldValueCell extends AbstractTokensCell {
  public FieldValueCell(int startToken, int stopToken, @Nullable CommandType commandType, @Nullable BaseField field) {
    super(startToken, stopToken, commandType, field);
  }

  public String getDebugDescription() {
    return "value:" + getCellText();
  }

  public String getUnderlineStyle() {
    // The field style, so a value looks different from the keyword-styled field name before it.
    return "field";
  }
}
