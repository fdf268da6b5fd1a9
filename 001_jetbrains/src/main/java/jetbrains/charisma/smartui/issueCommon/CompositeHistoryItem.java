/*
 * Typed four-slot tuple holding a String change, a Long time, an updater entity and an Iterable of
 * comment entities, built on MultiTuple._4, with each named accessor mapped to one fixed slot
 * index.
 */
package jetbrains.charisma.smartui.issueCommon;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;

// composite type
public class CompositeHistoryItem extends MultiTuple._4<String, Long, Entity, Iterable<Entity>> {
  public CompositeHistoryItem() {
  }

  /**
   * The slots follow the array order: change is 0, time 1, updater 2 and comments 3.
   */
  public CompositeHistoryItem(String change, Long time, Entity updater, Iterable<Entity> comments) {
    super(new Object[]{change, time, updater, comments});
  }

  public String change(String newAttr) {
    return (String) super._0(newAttr);
  }

  public Long time(Long newAttr) {
    return (Long) super._1(newAttr);
  }

  public Entity updater(Entity newAttr) {
    return (Entity) super._2(newAttr);
  }

  public Iterable<Entity> comments(Iterable<Entity> newAttr) {
    return (Iterable<Entity>) super._3(newAttr);
  }

  public String change() {
    return (String) super._0();
  }

  public Long time() {
    return (Long) super._1();
  }

  public Entity updater() {
    return (Entity) super._2();
  }

  public Iterable<Entity> comments() {
    // This cast checks only that the value is an Iterable, so its element type is not checked
    // until elements are read as Entity.
    return (Iterable<Entity>) super._3();
  }

  public CompositeHistoryItem assignFrom(Tuples._4<String, Long, Entity, Iterable<Entity>> tuple) {
    return (CompositeHistoryItem) super.assign(tuple);
  }
}
