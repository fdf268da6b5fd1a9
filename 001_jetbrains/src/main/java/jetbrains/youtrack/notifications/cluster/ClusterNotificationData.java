/*
 * Notification data that carries a list of issue changes instead of a single one, so that queued
 * cluster notifications can be combined. The list is written into the template model only when the
 * root map is read.
 */
package jetbrains.youtrack.notifications.cluster;

import java.util.List;
import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.backports.LinkedList;
import jetbrains.youtrack.notifications.accessData.IssueChangeAdapter;
import jetbrains.youtrack.notifications.analyzer.CompositeReason;
import jetbrains.youtrack.notifications.main.NotificationData;

public class ClusterNotificationData extends NotificationData {
  private List<IssueChangeAdapter> changes;

  public ClusterNotificationData(Entity issue, IssueChangeAdapter change) {
    super(issue);
    changes = ListSequence.fromList(new LinkedList<IssueChangeAdapter>());
    ListSequence.fromList(changes).addElement(change);
  }

  public ClusterNotificationData(Entity issue, List<IssueChangeAdapter> changes) {
    super(issue);
    this.changes = changes;
  }

  /**
   * The previous data's list is reused and extended in place, so older changes come first. For
   * example, previous [a, b] merged with current [c] gives [a, b, c]. The previous reason absorbs
   * the new one and replaces this data's reason.
   */
  public void merge(ClusterNotificationData previous) {
    List<IssueChangeAdapter> current = changes;
    changes = previous.changes;
    ListSequence.fromList(changes).addSequence(ListSequence.fromList(current));
    CompositeReason oldReason = (CompositeReason) previous.root.get("reason");
    CompositeReason newReason = (CompositeReason) root.get("reason");
    oldReason.merge(newReason);
    set("reason", oldReason);
  }

  /**
   * The list is stored again on each call, so changes merged after construction reach the
   * template.
   */
  public Map getRootMap() {
    set("changes", changes);
    return super.getRootMap();
  }
}
