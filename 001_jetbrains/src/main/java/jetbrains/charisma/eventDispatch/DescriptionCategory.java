/*
 * Handles edits to an issue's description: events on an Issue target whose member is
 * "description". They are reported through a PropertyEventAdapter and marshalled as a
 * PropertyChange.
 */
package jetbrains.charisma.eventDispatch;

import jetbrains.charisma.event.Event;
import jetbrains.charisma.eventRest.Change;
import jetbrains.charisma.eventRest.PropertyChange;
import jetbrains.charisma.rest.IssueField;
import jetbrains.youtrack.notifications.accessData.EventNotificationAdapter;
import jetbrains.youtrack.notifications.accessData.PropertyEventAdapter;

public class DescriptionCategory extends RendererProvidingCategory {
    private static final String MEMBER_NAME = "description";

    public EventNotificationAdapter createAdapter(Event event) {
        return new PropertyEventAdapter(event);
    }

    protected String getEntityType() {
        return "Issue";
    }

    public boolean match(Event event) {
        // Since the constant is non-null, an event with a null member name never matches.
        return super.match(event) && nullSafeEquals(event.getMemberName(), MEMBER_NAME);
    }

    public Change marshall(Event event) {
        return new PropertyChange(event);
    }

    public IssueField marshallCompat(Event event) {
        // The whole event goes to the inherited simple-property helper, unlike the overload that
        // takes an explicit member name and old and new values.
        return marshallSimplePropChangeCompat(event);
    }

    private static boolean nullSafeEquals(Object a, Object b) {
        return a != null ? a.equals(b) : a == b;
    }
}
