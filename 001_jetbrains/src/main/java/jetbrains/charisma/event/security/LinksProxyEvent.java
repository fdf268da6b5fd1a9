/*
 * Wraps a link change event so that its added and removed issues are filtered to those the
 * resident user may read. isVisible reuses the filtered lists, so it shares their filter.
 */
package jetbrains.charisma.event.security;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.event.Event;
import jetbrains.charisma.eventDispatch.EventCategory;
import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * An issue link change that shows only the linked issues the current user may read; it is hidden
 * when none is left.
 */
public class LinksProxyEvent extends AbstractProxyEvent {
  public LinksProxyEvent(Event event, EventCategory category) {
    super(event, category);
  }

  public boolean isVisible() {
    // Both lists are filtered again on each call. The removed side is filtered only when no added
    // issue survives, because || short-circuits.
    return super.isVisible() && (getAddedLinks().iterator().hasNext() || getRemovedLinks().iterator().hasNext());
  }

  public Iterable<Entity> getAddedLinks() {
    return readable(event.getAddedLinks());
  }

  public Iterable<Entity> getRemovedLinks() {
    return readable(event.getRemovedLinks());
  }

  /**
   * Copies the readable issues into a new list in their original order; an empty input gives an
   * empty list, never null.
   */
  private static Iterable<Entity> readable(Iterable<Entity> issues) {
    List<Entity> result = new ArrayList<Entity>();
    for (Entity issue : issues) {
      if (((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isAccessible(Operation.READ, issue)) {
        result.add(issue);
      }
    }
    return result;
  }
}
