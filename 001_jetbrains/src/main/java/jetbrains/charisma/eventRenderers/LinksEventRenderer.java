/*
 * Renders issue link changes as the link role followed by the removed and added issue ids. The
 * role comes from the link associations cache bean, keyed by the event's member name, and each id
 * comes from the issue's persistent class.
 */
package jetbrains.charisma.eventRenderers;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.event.Event;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.links.persistent.LinkAssociationsCache;
import jetbrains.youtrack.links.persistent.LinkDirection;
import jetbrains.youtrack.links.persistent.Link_Direction;

/**
 * Renders an issue link change: the link role, then the ids of the issues unlinked and linked.
 */
public class LinksEventRenderer extends TitleBodyEventRenderer {
  /**
   * The role the changed link plays for the event's issue, e.g. "depends on"; the member name when
   * the link type is unknown.
   */
  public static String role(Event e) {
    // The cache bean is fetched from the service locator on every call, and its associations are
    // taken for both directions, so the member name resolves whichever way the link points.
    Link_Direction direction = (Link_Direction) MapSequence.fromMap(((LinkAssociationsCache) ServiceLocator.getBean("linkAssociationsCache")).getAssociations(LinkDirection.BOTH)).get(e.getMemberName());
    return (direction == null ? e.getMemberName() : direction.getRole());
  }

  protected String title(Event e) {
    return role(e);
  }

  protected String body(Event e) {
    // Removed issues go before the arrow and added ones after; change() escapes each id.
    return change(ids(e.getRemovedLinks()), ids(e.getAddedLinks()));
  }

  private static List<String> ids(Iterable<Entity> issues) {
    List<String> result = new ArrayList<String>();
    for (Entity issue : issues) {
      // getId on the issue's persistent class gives the id that is shown, not the raw entity id
      // string.
      result.add(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue));
    }
    return result;
  }
}
