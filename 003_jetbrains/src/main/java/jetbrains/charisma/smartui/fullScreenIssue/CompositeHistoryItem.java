/*
 * Holds one entry of a combined issue history as a four-slot tuple: the change text, its time as a
 * Long, the updating entity and an iterable of comment entities. Each named accessor maps to a
 * fixed slot (change 0, time 1, updater 2, comments 3). The one-argument forms pass a value to
 * that slot's MultiTuple method.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import jetbrains.exodus.entitystore.Entity;

import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;

public class CompositeHistoryItem extends MultiTuple._4<String, Long, Entity, Iterable<Entity>> {
  public CompositeHistoryItem() {
  }

  public CompositeHistoryItem(String change, Long time, Entity updater, Iterable<Entity> comments) {
    // The array order fixes the slots the accessors read, so reordering it would swap their
    // values.
    super(new Object[]{change, time, updater, comments});
  }

  public String change(String value) {
    return super._0(value);
  }

  public Long time(Long value) {
    return super._1(value);
  }

  public Entity updater(Entity value) {
    return super._2(value);
  }

  public Iterable<Entity> comments(Iterable<Entity> value) {
    return super._3(value);
  }

  public String change() {
    return super._0();
  }

  public Long time() {
    return super._1();
  }

  public Entity updater() {
    return super._2();
  }

  public Iterable<Entity> comments() {
    return super._3();
  }

  /**
   * Takes the values of any matching four-tuple and returns the result of assign cast back to this
   * type.
   */
  public CompositeHistoryItem assignFrom(Tuples._4<String, Long, Entity, Iterable<Entity>> from) {
    return (CompositeHistoryItem) super.assign(from);
  }
}
