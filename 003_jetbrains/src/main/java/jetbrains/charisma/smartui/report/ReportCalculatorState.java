/*
 * Lifecycle states of a report calculation: computing, finished, or oversized.
 */
package jetbrains.charisma.smartui.report;

public enum ReportCalculatorState {
    CALCULATING,
    READY,
    TOO_BIG

}
