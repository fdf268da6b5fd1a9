/*
 * Contract for an event category: match decides whether an event belongs to it, and it supplies a
 * name, a proxy event, a renderer, a notification adapter and two REST forms, which
 * implementations here often return as null.
 */
package jetbrains.charisma.eventDispatch;

import jetbrains.charisma.event.Event;
import jetbrains.charisma.eventRenderers.EventRenderer;
import jetbrains.charisma.eventRest.Change;
import jetbrains.charisma.rest.IssueField;
import jetbrains.youtrack.notifications.accessData.EventNotificationAdapter;

public interface EventCategory {
    public EventRenderer getRenderer(Event event);
    public Change marshall(Event event);
    public IssueField marshallCompat(Event event);
    public EventNotificationAdapter createAdapter(Event event);
    public Event createProxyEvent(Event event);
    public String getName();
    public boolean match(Event event);
}
