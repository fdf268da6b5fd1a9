/*
 * Carries the member name, values and type given at construction, as
 * EntityPropertiesHistorySnapshot.rollback supplies them; the other getters, such as author,
 * timestamp and target, still read the stored event through SingleEvent.
 */
package jetbrains.charisma.event;

import jetbrains.exodus.entitystore.Entity;

/**
 * A property change whose old and new values are already known, so they are not worked out from
 * the store again.
 */
public class PropertyEvent extends SingleEvent {
  private final String memberName;
  private final Comparable oldValue;
  private final Comparable newValue;
  /**
   * Comes from the creator and is not read again from the event.
   */
  private final Entity type;

  public PropertyEvent(Entity persistentEvent, String memberName, Comparable oldValue, Comparable newValue, Entity type) {
    super(persistentEvent);
    this.memberName = memberName;
    this.oldValue = oldValue;
    this.newValue = newValue;
    this.type = type;
  }

  public String getMemberName() {
    return memberName;
  }

  public Entity getType() {
    return type;
  }

  public boolean isPropertyChange() {
    return true;
  }

  public Comparable getOldPropertyValue() {
    return oldValue;
  }

  public Comparable getNewPropertyValue() {
    return newValue;
  }
}
