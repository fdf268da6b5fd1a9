/*
 * Pairs an entity with a Long timestamp as a two-slot tuple. The named accessors map historyItem
 * to slot 0 and time to slot 1.
 */
package jetbrains.charisma.persistent;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;

public class HistoryItemWithTimestamp extends MultiTuple._2<Entity, Long> {
  public HistoryItemWithTimestamp() {
  }

  public HistoryItemWithTimestamp(Entity historyItem, Long time) {
    super(historyItem, time);
  }

  /**
   * Passes the value to the slot-0 setter and returns that setter's result.
   */
  public Entity historyItem(Entity value) {
    return super._0(value);
  }

  public Long time(Long value) {
    return super._1(value);
  }

  public Entity historyItem() {
    return super._0();
  }

  public Long time() {
    return super._1();
  }

  /**
   * Copies both slots from another two-tuple and casts the result back to this type.
   */
  public HistoryItemWithTimestamp assignFrom(Tuples._2<Entity, Long> from) {
    return (HistoryItemWithTimestamp) super.assign(from);
  }
}
