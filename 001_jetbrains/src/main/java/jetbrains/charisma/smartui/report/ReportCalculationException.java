/*
 * Checked exception for a report that cannot be calculated, carrying only a message.
 */
package jetbrains.charisma.smartui.report;

/**
 * A report cannot be calculated; the message says why and is shown with the report.
 */
public class ReportCalculationException extends Exception {
  public ReportCalculationException(String message) {
    super(message);
  }
}
