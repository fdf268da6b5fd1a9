/*
 * Lists how a flat distribution report is shown; each constant carries the integer id that report
 * entities store.
 */
package jetbrains.charisma.smartui.report.flatDistribution;

public enum FlatDistributionReportPresentation {
  DEFAULT(0), PIE(1);

  public final int id;

  private FlatDistributionReportPresentation(int id) {
    this.id = id;
  }

  /**
   * Maps 0 and 1 back to their constants and throws IllegalArgumentException for any other id.
   */
  public static FlatDistributionReportPresentation byId(int id) {
    switch (id) {
      case 0:
        return DEFAULT;
      case 1:
        return PIE;
      default:
        throw new IllegalArgumentException();
    }
  }
}
