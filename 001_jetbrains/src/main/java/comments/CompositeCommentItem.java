/*
 * Holds one entry of an issue's comment history as a four-slot tuple: the comment entity, a time,
 * the history change and the updater entity. Each named accessor maps to tuple slots 0 to 3 in
 * that order. The one-argument forms hand the value to the slot's setter and return whatever the
 * tuple returns.
 */
package comments;

import jetbrains.charisma.smartui.issueCommon.IssueHistoryItem;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;

public class CompositeCommentItem extends MultiTuple._4<Entity, Long, IssueHistoryItem, Entity> {
  public CompositeCommentItem() {
  }

  public CompositeCommentItem(final Entity first, final Long second, final IssueHistoryItem third, final Entity fourth) {
    super(new Object[]{first, second, third, fourth});
  }

  public Entity comment(final Entity value) {
    return super._0(value);
  }

  public Long time(final Long value) {
    return super._1(value);
  }

  public IssueHistoryItem change(final IssueHistoryItem value) {
    return super._2(value);
  }

  public Entity updater(final Entity value) {
    return super._3(value);
  }

  public Entity comment() {
    return super._0();
  }

  public Long time() {
    return super._1();
  }

  public IssueHistoryItem change() {
    return super._2();
  }

  public Entity updater() {
    return super._3();
  }

  /**
   * Copies all four slots from any matching 4-tuple, then casts the tuple's own return value back
   * to this type so calls can be chained.
   */
  public CompositeCommentItem assignFrom(final Tuples._4<Entity, Long, IssueHistoryItem, Entity> from) {
    return (CompositeCommentItem) super.assign(from);
  }
}
