/*
 * Pairs a comment entity with the list of events that accompany it, built on a two-element tuple.
 * The accessors give typed names to the tuple's slots 0 and 1.
 */
package jetbrains.charisma.smartui.comments;

import java.util.List;
import jetbrains.charisma.event.Event;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;

/**
 * A comment with the events shown with it: the changes made together with the comment.
 */
public class CommentWithEvent extends MultiTuple._2<Entity, List<Event>> {
  /**
   * The empty constructor leaves both slots to the tuple's own defaults.
   */
  public CommentWithEvent() {
  }

  public CommentWithEvent(final Entity comment, final List<Event> relatedEvents) {
    // Order matters: the comment must be element 0 and the events element 1, because comment() and
    // relatedEvents() read those positions.
    super(new Object[]{comment, relatedEvents});
  }

  public Entity comment() {
    return super._0();
  }

  public List<Event> relatedEvents() {
    return super._1();
  }
}
