/*
 * Adds to IssueFieldChange whether the earlier and the later issue version hold a value.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

/**
 * A change of a field the issue keeps as a plain link (not a custom field), from issues made
 * before custom fields.
 */
public interface LegacyFieldChange extends IssueFieldChange {
  boolean hasPrev();

  boolean hasNext();
}
