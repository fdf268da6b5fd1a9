/*
 * Holds one table cell's text split into lines and reports the width and height that TableRenderer
 * uses to lay out its grid.
 */
package jetbrains.mps.webr.runtime.plaintext;

import java.util.regex.Pattern;

/**
 * Table cell
 */
public class TableCell {

  /**
   * A run of CR and LF characters counts as one break, so blank lines inside a cell disappear.
   */
  private static final Pattern LINE_END = Pattern.compile("[\\n\\r]+");

  private String[] myLines;
  /**
   * -1 means the width has not been computed yet; getWidth fills it in on first call and caches
   * it.
   */
  private int myWidth = -1;

  /**
   * Create new table cell
   *
   * @param multilineText cell text - can be composite of lines (lines are split by \n\r sequences)
   */
  public TableCell(String multilineText) {
    // Empty text gives one empty line, so height 1 and width 0; trailing breaks produce no extra
    // lines.
    myLines = LINE_END.split(multilineText);
  }

  /**
   * Get cell width (over all lines)
   *
   * @return maximum line length, or 0 for empty cell
   */
  public int getWidth() {
    if (myWidth == -1) {
      myWidth = 0;
      for (String line : myLines) {
        myWidth = Math.max(myWidth, line.length());
      }
    }
    return myWidth;
  }

  /**
   * Get table cell height in lines
   *
   * @return lines count, 1 for non-composite cell
   */
  public int getHeight() {
    return myLines.length;
  }

  /**
   * Get text line
   *
   * @param line line number (0..getHeight()-1)
   * @return line text
   */
  public String getLine(int line) {
    return myLines[line];
  }
}
