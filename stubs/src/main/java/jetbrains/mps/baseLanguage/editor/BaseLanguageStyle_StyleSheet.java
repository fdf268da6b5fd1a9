// Stand-in for the language workbench's base language (not the original): its editor styles,
// which add no attributes here.
package jetbrains.mps.baseLanguage.editor;

import jetbrains.mps.nodeEditor.cells.EditorCell;
import jetbrains.mps.nodeEditor.style.Style;

public class BaseLanguageStyle_StyleSheet {
  /**
   * In this stub every method ignores its cell argument and returns a fresh style, while the
   * workbench's style sheet builds each style for the cell it is given.
   */
  public static Style getKeyWord(EditorCell cell) {
    return new Style();
  }

  public static Style getLeftParen(EditorCell cell) {
    return new Style();
  }

  public static Style getLeftParenAfterName(EditorCell cell) {
    return new Style();
  }

  public static Style getRightParen(EditorCell cell) {
    return new Style();
  }

  public static Style getStringLiteral(EditorCell cell) {
    return new Style();
  }

  public static Style getComment(EditorCell cell) {
    return new Style();
  }
}
