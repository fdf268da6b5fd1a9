/*
 * Two presentation modes with numeric ids; byId maps 0 and 1 back and throws
 * IllegalArgumentException for any other id.
 */
package jetbrains.charisma.smartui.matrixReport;

public enum IssueReportPresentation {
  DEFAULT(0), MATRIX(1);
  public final int id;

  private IssueReportPresentation(int id) {
    this.id = id;
  }

  public static IssueReportPresentation byId(int id) {
    switch (id) {
      case 0:
        return DEFAULT;
      case 1:
        return MATRIX;
    }
    throw new IllegalArgumentException();
  }
}
