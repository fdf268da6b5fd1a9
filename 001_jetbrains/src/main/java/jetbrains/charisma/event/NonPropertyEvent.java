/*
 * Reads everything except values from the stored event through SingleEvent, and answers the value
 * questions with false and nulls without touching the store.
 */
package jetbrains.charisma.event;

import jetbrains.exodus.entitystore.Entity;

/**
 * An event that changes no property: an addition, a removal or a link change. It has no values.
 */
public class NonPropertyEvent extends SingleEvent {
  public NonPropertyEvent(Entity persistentEvent) {
    super(persistentEvent);
  }

  public boolean isPropertyChange() {
    return false;
  }

  public Comparable getOldPropertyValue() {
    return null;
  }

  public Comparable getNewPropertyValue() {
    return null;
  }
}
