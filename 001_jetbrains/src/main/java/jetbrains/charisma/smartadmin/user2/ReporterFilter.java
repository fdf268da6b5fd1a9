/*
 * Three constants with no behavior of their own; callers decide how each one filters.
 */
package jetbrains.charisma.smartadmin.user2;

/**
 * Which users the user list shows by whether they are reporters (see IsReporterUtil).
 */
public enum ReporterFilter {
  ALL,
  REPORTERS_ONLY,
  NO_REPORTERS
}
