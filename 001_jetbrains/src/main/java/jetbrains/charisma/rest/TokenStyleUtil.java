/*
 * Builds a command cell's style class string from its type and its optional underline style.
 */
package jetbrains.charisma.rest;

import jetbrains.charisma.smartui.commands.ICell;

/**
 * Style classes of the command cells in the IntelliSense answer: "type" plus the cell type, as
 * the search query ranges use, followed by the cell's underline style when it has one.
 */
public class TokenStyleUtil {

  private TokenStyleUtil() {
  }

  public static String getStyle(ICell cell) {
    String underlineStyle = cell.getUnderlineStyle();
    // A cell of type 3 with style "error" gives "type3 error"; a null or empty style leaves just
    // "type3".
    return "type" + cell.getType() + (underlineStyle == null || underlineStyle.length() == 0 ? "" : " " + underlineStyle);
  }
}
