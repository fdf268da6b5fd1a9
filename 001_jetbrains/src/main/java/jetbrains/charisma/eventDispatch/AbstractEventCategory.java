/*
 * Base for event categories: an event matches when its target entity's type equals the string a
 * subclass returns from getEntityType. Every other hook returns null by default, except
 * createProxyEvent, which wraps the event in a DefaultProxyEvent tied to this category.
 */
package jetbrains.charisma.eventDispatch;

import jetbrains.charisma.event.Event;
import jetbrains.charisma.event.security.AbstractProxyEvent;
import jetbrains.charisma.event.security.DefaultProxyEvent;
import jetbrains.charisma.eventRenderers.EventRenderer;
import jetbrains.charisma.eventRest.Change;
import jetbrains.charisma.rest.IssueField;
import jetbrains.youtrack.notifications.accessData.EventNotificationAdapter;

public abstract class AbstractEventCategory implements EventCategory {

    private String name;

    public boolean match(Event event) {
        // getTarget() is dereferenced directly, so an event passed to match must have a target.
        return nullSafeEquals(event.getTarget().getType(), getEntityType());
    }

    public EventNotificationAdapter createAdapter(final Event event) {
        return null;
    }

    public AbstractProxyEvent createProxyEvent(Event event) {
        return new DefaultProxyEvent(event, this);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The returned name is compared with the target's type, for example "Issue" or "IssueComment".
     */
    protected abstract String getEntityType();

    public EventRenderer getRenderer(Event event) {
        return null;
    }

    public Change marshall(Event event) {
        return null;
    }

    public IssueField marshallCompat(Event event) {
        return null;
    }

    /**
     * Returns true when both arguments are null; a null first argument never equals a non-null
     * second one.
     */
    private static boolean nullSafeEquals(Object a, Object b) {
        return a != null ? a.equals(b) : a == b;
    }

}
