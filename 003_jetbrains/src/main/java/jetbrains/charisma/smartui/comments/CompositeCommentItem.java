/*
 * A typed four-slot tuple that groups a change string, a Long time, an updater entity and a
 * comment entity, built on the MPS MultiTuple._4 base. Each named accessor casts one positional
 * slot (0 to 3), and each one-argument form forwards its value to the base's matching positional
 * method.
 */
package jetbrains.charisma.smartui.comments;

import jetbrains.exodus.entitystore.Entity;

import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;

public class CompositeCommentItem extends MultiTuple._4<String, Long, Entity, Entity> {


  public CompositeCommentItem() {
  }

  public CompositeCommentItem(String change, Long time, Entity updater, Entity comment) {
    // Values are packed in slot order, so change is slot 0 and comment is slot 3, matching the
    // indexes the accessors read.
    super(new Object[]{change, time, updater, comment});
  }

  public String change(String value) {
    return (String)super._0(value);
  }

  public Long time(Long value) {
    return (Long)super._1(value);
  }

  public Entity updater(Entity value) {
    return (Entity)super._2(value);
  }

  public Entity comment(Entity value) {
    return (Entity)super._3(value);
  }

  public String change() {
    return (String)super._0();
  }

  public Long time() {
    return (Long)super._1();
  }

  public Entity updater() {
    return (Entity)super._2();
  }

  public Entity comment() {
    return (Entity)super._3();
  }

  /**
   * Delegates to the base assign and casts its result back to this type so calls can be chained.
   */
  public CompositeCommentItem assignFrom(Tuples._4<String, Long, Entity, Entity> from) {
    return (CompositeCommentItem)super.assign(from);
  }
}
