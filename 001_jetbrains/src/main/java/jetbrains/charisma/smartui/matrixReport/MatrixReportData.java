/*
 * Serializable result of a matrix report. It holds x and y column arrays, a count matrix and a
 * matching query-string matrix, both indexed [x][y], plus a presentation string for each axis and
 * the number of omitted y rows.
 */
package jetbrains.charisma.smartui.matrixReport;

import java.io.Serializable;

import jetbrains.mps.internal.collections.runtime.Sequence;

public class MatrixReportData implements Serializable {
  private static final long serialVersionUID = 44L;
  private Column[] xCols;
  private Column[] yCols;
  private int[][] counts;
  private String[][] queryStrings;
  private String xFilter;
  private String yFilter;
  private int omitted;

  public MatrixReportData() {
  }

  public MatrixReportData(Column[] xColumns, Column[] yColumns, int[][] countMatrix, String[][] queryMatrix, String xFilter, String yFilter, int omitted) {
    this.xCols = xColumns;
    this.yCols = yColumns;
    this.counts = countMatrix;
    this.queryStrings = queryMatrix;
    this.xFilter = xFilter;
    this.yFilter = yFilter;
    this.omitted = omitted;
  }

  public int getCount(final Column x, final Column y) {
    // Looks up cells by each column's index field, so that index must equal the column's slot in
    // the matrices; an empty cell yields 0 here and null from getQuery.
    return counts[x.index][y.index];
  }

  public String getQuery(final Column x, final Column y) {
    return queryStrings[x.index][y.index];
  }

  public boolean xParamsNotEmpty() {
    // True only when the array is non-null and non-empty; the no-argument constructor leaves it
    // null.
    return xCols != null && xCols.length > 0;
  }

  public boolean yParamsNotEmpty() {
    return yCols != null && yCols.length > 0;
  }

  public Iterable<Column> getXColumns() {
    return Sequence.fromArray(xCols);
  }

  public Iterable<Column> getYColumns() {
    return Sequence.fromArray(yCols);
  }

  public int[][] getCounts() {
    return counts;
  }

  public String[][] getQueryStrings() {
    return queryStrings;
  }

  public String getXFilter() {
    return xFilter;
  }

  public String getYFilter() {
    return yFilter;
  }

  public int getOmitted() {
    return omitted;
  }

}
