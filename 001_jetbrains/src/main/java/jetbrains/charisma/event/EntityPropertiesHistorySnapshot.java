/*
 * Works an entity's property values backwards through its property events. Each rollback takes the
 * member's value at the walk's current position, reads the stored old value, makes that the new
 * position, and returns a PropertyEvent holding both values. Events must come newest first,
 * because each rollback treats the value left by the previous one as this event's after-value.
 */
package jetbrains.charisma.event;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.HashMap;
import java.util.Map;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * The property values of one entity while its events are walked from the newest to the oldest:
 * it starts from the current values and each rolled back event puts back the value the member had
 * before it.
 */
public class EntityPropertiesHistorySnapshot {
  private final Entity target;
  /**
   * Holds the values already rolled back, by member name; a member missing here still has its
   * stored current value. containsKey decides, so a rolled-back null is kept and not read again.
   */
  private final Map<String, Comparable> values = new HashMap<String, Comparable>();

  public EntityPropertiesHistorySnapshot(Entity target) {
    this.target = target;
  }

  /**
   * The member's value at the point the walk has reached.
   */
  public Comparable getValue(String memberName) {
    if (values.containsKey(memberName)) {
      return values.get(memberName);
    }
    return (target.getBlobNames().contains(memberName) ? target.getBlobString(memberName) : target.getProperty(memberName));
  }

  /**
   * Undoes the property event and tells what it changed.
   */
  public SingleEvent rollback(Entity persistentEvent) {
    String memberName = (String) PrimitiveAssociationSemantics.get(persistentEvent, "memberName", String.class, null);
    Comparable newValue = getValue(memberName);
    Comparable oldValue = ((PersistentEventImpl) DnqUtils.getPersistentClassInstance(persistentEvent, "PersistentEvent")).getOldPropertyValue(newValue, persistentEvent);
    // The next, older event on the same member sees this old value as its new value. Example:
    // current "C", events C←B then B←A give pairs (B, C) then (A, B).
    values.put(memberName, oldValue);
    return new PropertyEvent(persistentEvent, memberName, oldValue, newValue, AssociationSemantics.getToOne(persistentEvent, "type"));
  }
}
