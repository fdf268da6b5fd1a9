/*
 * Adds nothing to IssueAdapter, whereas IssueSnapshotAdapter copies the fields at construction.
 */
package jetbrains.youtrack.notifications.accessData;

import jetbrains.exodus.entitystore.Entity;

/**
 * An issue read as it is now, each time a template asks.
 */
public class IssueEntityAdapter extends IssueAdapter {
  public IssueEntityAdapter(Entity issue) {
    super(issue);
  }
}
