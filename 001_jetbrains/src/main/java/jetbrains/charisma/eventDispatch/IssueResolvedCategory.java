/*
 * Handles changes to an issue's "resolved" property, marshalled as a PropertyChange and, for the
 * older form, through the inherited simple-property helper.
 */
package jetbrains.charisma.eventDispatch;

import jetbrains.charisma.event.Event;
import jetbrains.charisma.eventRest.Change;
import jetbrains.charisma.eventRest.PropertyChange;
import jetbrains.charisma.rest.IssueField;
import jetbrains.youtrack.notifications.accessData.EventNotificationAdapter;
import jetbrains.youtrack.notifications.accessData.IssueResolvedEventAdapter;

public class IssueResolvedCategory extends RendererProvidingCategory {
    private static final String MEMBER_NAME = "resolved";

    public EventNotificationAdapter createAdapter(Event event) {
        // An adapter is built only when the old value is null, so the first setting of "resolved"
        // notifies. A change from an existing value, including clearing it, returns null and sends
        // no notification.
        return event.getOldPropertyValue() == null
                ? new IssueResolvedEventAdapter(event)
                : null;
    }

    @Override
    protected String getEntityType() {
        return "Issue";
    }

    public boolean match(Event event) {
        return super.match(event) && nullSafeEquals(event.getMemberName(), MEMBER_NAME);
    }

    public Change marshall(Event event) {
        return new PropertyChange(event);
    }

    public IssueField marshallCompat(Event event) {
        return marshallSimplePropChangeCompat(event);
    }

    private static boolean nullSafeEquals(Object a, Object b) {
        return a != null ? a.equals(b) : a == b;
    }

}
