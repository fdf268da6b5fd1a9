/*
 * Per-recipient test that a notification job is checked against.
 */
package jetbrains.youtrack.notifications.jobs;

import jetbrains.exodus.entitystore.Entity;

public interface NotificationFilter {
  boolean pass(NotificationAnalyzerJob job, Entity recepient);
}
