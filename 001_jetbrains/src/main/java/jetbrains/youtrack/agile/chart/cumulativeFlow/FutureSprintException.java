/*
 * Unchecked exception that holds only a message, so throwing it needs no throws clause.
 */
package jetbrains.youtrack.agile.chart.cumulativeFlow;

public class FutureSprintException extends RuntimeException {
  public FutureSprintException(String message) {
    super(message);
  }
}
