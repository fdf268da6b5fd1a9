/*
 * Handles events on IssueWorkItem entities, supplying the adapter, a proxy event bound to this
 * category, and a WorkItemsChange for REST output.
 */
package jetbrains.charisma.eventDispatch;

import jetbrains.charisma.event.Event;
import jetbrains.charisma.event.security.AbstractProxyEvent;
import jetbrains.charisma.event.security.WorkItemProxyEvent;
import jetbrains.charisma.eventRest.Change;
import jetbrains.charisma.eventRest.WorkItemsChange;
import jetbrains.youtrack.notifications.accessData.EventNotificationAdapter;
import jetbrains.youtrack.notifications.accessData.WorkItemEventAdapter;

public class WorkItemCategory extends AbstractEventCategory {
  @Override
  public EventNotificationAdapter createAdapter(Event e) {
    return new WorkItemEventAdapter(e);
  }

  @Override
  protected String getEntityType() {
    return "IssueWorkItem";
  }

  @Override
  public AbstractProxyEvent createProxyEvent(Event e) {
    return new WorkItemProxyEvent(e, this);
  }

  @Override
  public Change marshall(Event e) {
    return new WorkItemsChange(e);
  }

  @Override
  public boolean match(Event e) {
    // Any event that carries a member name is rejected, so only work-item events without a member
    // name fall into this category.
    return super.match(e) && e.getMemberName() == null;
  }
}
