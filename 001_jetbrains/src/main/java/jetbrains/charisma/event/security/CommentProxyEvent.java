/*
 * Hides comment events from users who may not read the comment, on top of the inherited visibility
 * check.
 */
package jetbrains.charisma.event.security;

import jetbrains.charisma.event.Event;
import jetbrains.charisma.eventDispatch.EventCategory;
import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * A comment event, visible to whoever may read the comment.
 */
public class CommentProxyEvent extends AbstractProxyEvent {
  public CommentProxyEvent(Event event, EventCategory category) {
    super(event, category);
  }

  public boolean isVisible() {
    Entity comment = DnqUtils.cast(getTarget(), "IssueComment");
    // Unlike the attachment check, no user is passed here: isAccessible gets only the operation
    // and the comment.
    return super.isVisible() && ((IssueCommentImpl) DnqUtils.getPersistentClassInstance(comment, "IssueComment")).isAccessible(Operation.READ, comment);
  }
}
