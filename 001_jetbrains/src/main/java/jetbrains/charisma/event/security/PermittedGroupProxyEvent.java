/*
 * Shows a change of the issue's permitted group only to users with PRIVATE_READ on the issue,
 * rather than the READ used by the other proxy events.
 */
package jetbrains.charisma.event.security;

import jetbrains.charisma.event.Event;
import jetbrains.charisma.event.EventMethods;
import jetbrains.charisma.eventDispatch.EventCategory;
import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * A change of who may see the issue, visible only to those who may read its private fields.
 */
public class PermittedGroupProxyEvent extends AbstractProxyEvent {
  public PermittedGroupProxyEvent(Event event, EventCategory category) {
    super(event, category);
  }

  public boolean isVisible() {
    Entity issue = EventMethods.getIssue(event);
    // The issue comes from the event; a null issue hides the event, and the null test must stay
    // before the cast and the accessibility call.
    return super.isVisible() && issue != null && ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isAccessible(Operation.PRIVATE_READ, issue);
  }
}
