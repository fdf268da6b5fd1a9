// Stand-in for the language workbench (not the original): the names of cell style attributes.
package jetbrains.mps.nodeEditor.style;

/**
 * Plain string keys here; the workbench's attributes are typed StyleAttribute objects.
 */
public class StyleAttributes {
  public static final String FONT_STYLE = "font-style";
  public static final String SELECTABLE = "selectable";
  public static final String EDITABLE = "editable";
  public static final String PUNCTUATION_LEFT = "punctuation-left";
  public static final String LAYOUT_CONSTRAINT = "layout-constraint";
  public static final String INDENT_LAYOUT_NO_WRAP = "indent-layout-no-wrap";
  public static final String INDENT_LAYOUT_NEW_LINE = "indent-layout-new-line";
  public static final String INDENT_LAYOUT_INDENT = "indent-layout-indent";
}
