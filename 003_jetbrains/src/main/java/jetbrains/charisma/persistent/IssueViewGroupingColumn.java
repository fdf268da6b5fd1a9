/*
 * Lists the columns an issue view can be grouped by, each paired with a display label.
 */
package jetbrains.charisma.persistent;

public enum IssueViewGroupingColumn {
  ASSIGNEE("Assignee"),
  REPORTER("Reporter"),
  PROJECT("Project"),
  SUBSYSTEM("Subsystem"),
  STATE("State"),
  RESOLVED_STATE("Is Resolved"),
  PRIORITY("Priority"),
  TYPE("Type"),
  CREATED("Created Date"),
  UPDATED("Updated Date"),
  RESOLVED("Resolved Date"),
  AFFECTS_VERSION("Affected Version"),
  FIXED_VERSION("Fixed version");

  /**
   * Holds the display label; the Enum name() method still returns the constant identifier such as
   * RESOLVED_STATE.
   */
  public String name;

  private IssueViewGroupingColumn(String name) {
    this.name = name;
  }
}
