/*
 * Covers edits to the text of an issue comment: events on an IssueComment target whose member is
 * "text", wrapped in a CommentProxyEvent.
 */
package jetbrains.charisma.eventDispatch;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.event.Event;
import jetbrains.charisma.event.security.AbstractProxyEvent;
import jetbrains.charisma.event.security.CommentProxyEvent;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.notifications.accessData.CommentTextEventAdapter;
import jetbrains.youtrack.notifications.accessData.EventNotificationAdapter;

public class CommentTextCategory extends AbstractEventCategory {
    private static final String MEMBER_NAME = "text";

    public EventNotificationAdapter createAdapter(final Event event) {
        // Reads the comment's "deleted" flag, with false passed as the fallback value. A deleted
        // comment yields no adapter, so its text change sends no notification; any other comment
        // gets a CommentTextEventAdapter.
        boolean deleted = ((Boolean) PrimitiveAssociationSemantics.get(DnqUtils.cast(event.getTarget(), "IssueComment"), "deleted",
                Boolean.class, Boolean.valueOf(false))).booleanValue();
        return deleted ? null : new CommentTextEventAdapter(event);
    }

    public AbstractProxyEvent createProxyEvent(Event event) {
        return new CommentProxyEvent(event, this);
    }

    public boolean match(Event event) {
        // Because "text" is non-null, a null member name never matches.
        return super.match(event)
                && nullSafeEquals(event.getMemberName(), MEMBER_NAME);
    }

    @Override
    protected String getEntityType() {
        return "IssueComment";
    }

    private static boolean nullSafeEquals(Object a, Object b) {
        return a != null ? a.equals(b) : a == b;
    }
}
