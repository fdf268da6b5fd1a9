// Stand-in for the language workbench's copy of the CSS language (not the original): its editor
// styles, which add no attributes here.
package jetbrains.mps.webr.css.editor;

import jetbrains.mps.nodeEditor.cells.EditorCell;
import jetbrains.mps.nodeEditor.style.Style;

public class CSSStylesheet_StyleSheet {
  /**
   * Builds a new Style on every call and never reads the cell, so each caller gets its own
   * instance.
   */
  public static Style getCSSClassName(EditorCell cell) {
    return new Style();
  }
}
