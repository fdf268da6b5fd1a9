/*
 * Lays out an HTML table as fixed-width plain text. The constructor converts each TD or TH cell's
 * inner HTML to plain text through PlainTextUtil, which renders nested tables the same way, and
 * stores the cells row by row. print sizes every column to its widest cell line and writes each
 * row as many text lines as its tallest cell has, padding short or missing cells with spaces and
 * ending every column, the last included, with one space. Append failures are logged and rendering
 * continues.
 */
package jetbrains.mps.webr.runtime.plaintext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.htmlparser.Node;
import org.htmlparser.tags.CompositeTag;
import org.htmlparser.tags.TableColumn;
import org.htmlparser.tags.TableHeader;
import org.htmlparser.tags.TableRow;
import org.htmlparser.tags.TableTag;

/**
 * HTML table renderer
 */
public class TableRenderer {

  private static final Log log = LogFactory.getLog(TableRenderer.class);

  private static final String COLUMN_SEPARATOR = " ";
  /**
   * Rows may hold different numbers of cells; row and column spans are not taken into account.
   */
  private List<List<TableCell>> myRows = new ArrayList<List<TableCell>>();
  /**
   * String.format turns %n into the platform line separator.
   */
  private static final String ROW_SEPARATOR = "%n";

  public TableRenderer(TableTag tableTag) {
    for (TableRow tableRow : tableTag.getRows()) {
      ArrayList<TableCell> row = new ArrayList<TableCell>();
      myRows.add(row);
      // Only column and header cells are kept; text and other child nodes of a row are skipped.
      for (Node node : tableRow.getChildrenAsNodeArray()) {
        //todo: ? support span for row and column
        if (node instanceof TableColumn || node instanceof TableHeader) {
          CompositeTag compositeTag = (CompositeTag) node;
          String cellContent = PlainTextUtil.toPlainText(compositeTag.getChildrenHTML());
          // A null conversion result becomes an empty cell.
          TableCell cell = new TableCell(cellContent != null ? cellContent : "");
          row.add(cell);

        }
      }
    }
  }

  /**
   * Print table to appendable output.
   *
   * @param appendable output
   */
  public void print(Appendable appendable) {
    //calculate column width
    int columnCount = getColumnCount();
    // Widths are computed once over all rows, so every row lines up in the same columns.
    int[] widths = new int[columnCount];
    for (int column = 0; column < columnCount; column++) {
      widths[column] = getWidth(column);
    }

    for (List<TableCell> row : myRows) {
      // A row whose cells are 1 and 3 lines high prints three lines, with the first cell padded
      // blank on lines two and three.
      int height = getHeight(row);
      for (int lineNumber = 0; lineNumber < height; lineNumber++) {
        for (int column = 0; column < columnCount; column++) {
          // Columns missing from a short row are passed as null and printed as blanks of the
          // column width.
          TableCell cell = column < row.size() ? row.get(column) : null;
          printLine(appendable, cell, lineNumber, widths[column]);
          printColumnSeparator(appendable);
        }
        printRowSeparator(appendable);
      }
    }
  }

  private int getWidth(int column) {
    int width = 0;
    for (List<TableCell> row : myRows) {
      if (column < row.size()) {
        // Rows too short to reach this column are skipped; cells "ab" and "abcd" in column 0 give
        // width 4.
        width = Math.max(width, row.get(column).getWidth());
      }
    }
    return width;
  }

  private int getHeight(List<TableCell> row) {
    int height = 0;
    for (TableCell tableCell : row) {
      height = Math.max(height, tableCell.getHeight());
    }
    // A row with no cells has height 0 and prints nothing, not even a line break.
    return height;
  }

  private int getColumnCount() {
    int columnCount = 0;
    for (List<TableCell> row : myRows) {
      columnCount = Math.max(columnCount, row.size());
    }
    return columnCount;
  }

  /**
   * Print one line of one table cell
   *
   * @param appendable output
   * @param tableCell  table cell
   * @param lineNumber line number of the cell
   * @param width      total cell width
   */
  protected void printLine(Appendable appendable, TableCell tableCell, int lineNumber, int width) {
    try {
      int lineWidth = 0;
      // A line number past this cell's height prints only padding.
      if (tableCell != null && lineNumber < tableCell.getHeight()) {
        String line = tableCell.getLine(lineNumber);
        lineWidth = line.length();
        appendable.append(line);
      }
      //normalize width
      for (int i = lineWidth; i < width; i++) {
        appendable.append(" ");
      }
    } catch (IOException e) {
      log.error("Can't append line", e);
    }
  }

  protected void printColumnSeparator(Appendable appendable) {
    try {
      appendable.append(COLUMN_SEPARATOR);
    } catch (IOException e) {
      log.error("Can't append column separator", e);
    }
  }

  private void printRowSeparator(Appendable appendable) {
    try {
      appendable.append(String.format(ROW_SEPARATOR));
    } catch (IOException e) {
      log.error("Can't append column separator", e);
    }
  }
}
