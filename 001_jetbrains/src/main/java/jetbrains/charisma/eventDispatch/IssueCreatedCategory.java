/*
 * Recognises issue creation: an ADD event on an Issue target with no member name, reported through
 * an IssueCreatedEventAdapter.
 */
package jetbrains.charisma.eventDispatch;

import jetbrains.charisma.event.Event;
import jetbrains.charisma.event.EventTypeImpl;
import jetbrains.youtrack.notifications.accessData.EventNotificationAdapter;
import jetbrains.youtrack.notifications.accessData.IssueCreatedEventAdapter;

public class IssueCreatedCategory extends AbstractEventCategory {

    public EventNotificationAdapter createAdapter(Event event) {
        return new IssueCreatedEventAdapter(event);
    }

    public boolean match(Event event) {
        // Requiring a null member name separates the creation of the issue itself from an ADD that
        // carries a member name, for example a link being added.
        return super.match(event) && nullSafeEquals(event.getType(), EventTypeImpl.ADD.get())
                && event.getMemberName() == null;
    }

    @Override
    protected String getEntityType() {
        return "Issue";
    }

    private static boolean nullSafeEquals(Object a, Object b) {
        return a != null ? a.equals(b) : a == b;
    }
}
