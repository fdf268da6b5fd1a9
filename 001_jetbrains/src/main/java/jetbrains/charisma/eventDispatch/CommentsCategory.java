/*
 * Matches comments being added to or removed from an issue, meaning events on an IssueComment
 * target whose type is ADD or REMOVE. These events are wrapped in a CommentProxyEvent, while the
 * renderer, adapter and marshalling hooks keep the base class's null results.
 */
package jetbrains.charisma.eventDispatch;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.event.Event;
import jetbrains.charisma.event.EventTypeImpl;
import jetbrains.charisma.event.security.AbstractProxyEvent;
import jetbrains.charisma.event.security.CommentProxyEvent;
import jetbrains.exodus.entitystore.Entity;

public class CommentsCategory extends AbstractEventCategory {

    public AbstractProxyEvent createProxyEvent(Event event) {
        return new CommentProxyEvent(event, this);
    }

    @Override
    public boolean match(Event event) {
        if (super.match(event)) {
            Entity eventType = event.getType();
            // Edits to a comment's text are neither ADD nor REMOVE, so they fail here.
            return EntityOperations.equals(eventType, EventTypeImpl.ADD.get()) || EntityOperations.equals(eventType, EventTypeImpl.REMOVE.get());
        }
        return false;
    }

    @Override
    protected String getEntityType() {
        return "IssueComment";
    }

}
