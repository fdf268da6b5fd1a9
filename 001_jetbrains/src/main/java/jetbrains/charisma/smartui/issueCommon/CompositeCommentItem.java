/*
 * Typed four-slot tuple holding a comment entity, a Long time, an IssueHistoryItem change and an
 * updater entity, built on MultiTuple._4. Each named accessor maps to one fixed slot index and
 * casts what the base tuple's slot method returns to that slot's type.
 */
package jetbrains.charisma.smartui.issueCommon;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;

// composite type
public class CompositeCommentItem extends MultiTuple._4<Entity, Long, IssueHistoryItem, Entity> {
  public CompositeCommentItem() {
  }

  /**
   * The array order sets the slots: comment is slot 0, time slot 1, change slot 2 and updater slot
   * 3, and the named accessors depend on this order.
   */
  public CompositeCommentItem(Entity comment, Long time, IssueHistoryItem change, Entity updater) {
    super(new Object[]{comment, time, change, updater});
  }

  public Entity comment(Entity newAttr) {
    return (Entity) super._0(newAttr);
  }

  public Long time(Long newAttr) {
    return (Long) super._1(newAttr);
  }

  public IssueHistoryItem change(IssueHistoryItem newAttr) {
    return (IssueHistoryItem) super._2(newAttr);
  }

  public Entity updater(Entity newAttr) {
    return (Entity) super._3(newAttr);
  }

  public Entity comment() {
    return (Entity) super._0();
  }

  public Long time() {
    return (Long) super._1();
  }

  public IssueHistoryItem change() {
    return (IssueHistoryItem) super._2();
  }

  public Entity updater() {
    return (Entity) super._3();
  }

  public CompositeCommentItem assignFrom(Tuples._4<Entity, Long, IssueHistoryItem, Entity> tuple) {
    return (CompositeCommentItem) super.assign(tuple);
  }
}
