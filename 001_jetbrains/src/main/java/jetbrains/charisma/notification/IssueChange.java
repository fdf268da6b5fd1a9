/*
 * Two-slot entity tuple for an issue change, with previous in slot 0 and next in slot 1.
 */
package jetbrains.charisma.notification;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;

public class IssueChange extends MultiTuple._2<Entity, Entity> {
  public IssueChange(Entity previous, Entity next) {
    super(new Object[]{previous, next});
  }
  public IssueChange() {
  }
  /**
   * The one-argument forms hand the new value to the slot's setter and return its result as an
   * Entity.
   */
  public Entity previous(Entity newValue) {
    return (Entity)super._0(newValue);
  }
  public Entity next(Entity newValue) {
    return (Entity)super._1(newValue);
  }
  public Entity previous() {
    return (Entity)super._0();
  }
  public Entity next() {
    return (Entity)super._1();
  }
  public IssueChange assignFrom(Tuples._2<Entity, Entity> from) {
    return (IssueChange)super.assign(from);
  }
}
