/*
 * Report states; isCollapsed is true only for CALCULATING and COLLAPSED, so null and every other
 * state give false.
 */
package jetbrains.charisma.smartui.report;

public enum ReportState {
    CALCULATING,
    READY,
    COLLAPSED,
    DELETED,
    UNDEFINED,
    TOO_BIG;

    public static boolean isCollapsed(ReportState reportState) {
        return reportState ==  CALCULATING || reportState == COLLAPSED;
    }
}
