/*
 * Groups watch-rule hits by rule owner, one CompositeReason per owner, so several rules or issues
 * for the same user merge into a single entry.
 */
package jetbrains.youtrack.notifications.analyzer;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.HashMap;
import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.MapSequence;

public class NotificationTasks {

  /**
   * Stays null until the first add, so isNotEmpty and getTasks reveal whether anything was added.
   */
  private Map<Entity, CompositeReason> tasks;

  public NotificationTasks() {
  }

  public void add(Entity rule, String issueId) {
    if (tasks == null) {
      tasks = MapSequence.fromMap(new HashMap<Entity, CompositeReason>());
    }

    Entity owner = AssociationSemantics.getToOne(rule, "owner");
    CompositeReason r = MapSequence.fromMap(tasks).get(owner);
    if (r == null) {
      r = new CompositeReason();
      MapSequence.fromMap(tasks).put(owner, r);
    }
    r.add(rule, issueId);
  }

  /**
   * True once add has run at least once; before that, getTasks returns null.
   */
  public boolean isNotEmpty() {
    return tasks != null;
  }

  public Map<Entity, CompositeReason> getTasks() {
    return tasks;
  }
}
