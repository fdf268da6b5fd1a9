/*
 * Fallback category named "DEFAULT" that never matches on its own and has no renderer, adapter or
 * older-format field. It still marshalls: property changes become a PropertyChange and every other
 * change becomes a LinkChange.
 */
package jetbrains.charisma.eventDispatch;

import jetbrains.charisma.event.Event;
import jetbrains.charisma.event.security.AbstractProxyEvent;
import jetbrains.charisma.event.security.DefaultProxyEvent;
import jetbrains.charisma.eventRenderers.EventRenderer;
import jetbrains.charisma.eventRest.Change;
import jetbrains.charisma.eventRest.LinkChange;
import jetbrains.charisma.eventRest.PropertyChange;
import jetbrains.charisma.rest.IssueField;
import jetbrains.youtrack.notifications.accessData.EventNotificationAdapter;

public class DefaultCategory implements EventCategory {

    private static final String DEFAULT_NAME = "DEFAULT";

    public EventRenderer getRenderer(Event event) {
        return null;
    }

    public AbstractProxyEvent createProxyEvent(Event event) {
        // This class implements the interface directly rather than extending the abstract base, so
        // it builds the DefaultProxyEvent itself.
        return new DefaultProxyEvent(event, this);
    }

    public EventNotificationAdapter createAdapter(Event event) {
        return null;
    }

    public String getName() {
        return DEFAULT_NAME;
    }

    public boolean match(Event event) {
        return false;
    }

    /**
     * This overload is not part of the interface, and it also always answers false.
     */
    public boolean match(String type, String memberName) {
        return false;
    }

    public Change marshall(Event event) {
        return event.isPropertyChange() ? new PropertyChange(event) : new LinkChange(event);
    }

    public IssueField marshallCompat(Event event) {
        return null;
    }
}
