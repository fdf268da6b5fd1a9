/*
 * Builds, once at construction, a snapshot of an issue's links grouped by link prototype. For each
 * IssueLinkPrototype it fetches linked issues in both directions, drops drafts, and keeps the
 * non-empty results in separate outward and inward maps. It also records the directed links found,
 * which hasLinks and getDistinguishableDirectedLinks report, while getLinks reads the stored
 * issues later; nothing is refreshed afterwards.
 */
package jetbrains.youtrack.links.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IssueLinksModel {

  private Entity issue;

  private Map<Entity, Iterable<Entity>> outwardIssueLinks;
  private Map<Entity, Iterable<Entity>> inwardIssueLinks;
  /**
   * Insertion-ordered, so directed links come back in the order prototypes were discovered.
   */
  private Set<DirectedLink> distinguishableDirectedLinks;

  public IssueLinksModel(Entity issue) {
    this.issue = issue;
    distinguishableDirectedLinks = SetSequence.fromSet(new LinkedHashSet<DirectedLink>());
    // Access order is false, so iteration follows insertion order, not lookup order.
    outwardIssueLinks = MapSequence.fromMap(new LinkedHashMap<Entity, Iterable<Entity>>(16, (float) 0.75, false));
    inwardIssueLinks = MapSequence.fromMap(new LinkedHashMap<Entity, Iterable<Entity>>(16, (float) 0.75, false));
    Iterable<Entity> allLinkPrototypes = QueryOperations.queryGetAll("IssueLinkPrototype");
    for (Entity prototype : Sequence.fromIterable(allLinkPrototypes)) {
      {
        addLinkedIssues(prototype, true, outwardIssueLinks);
        addLinkedIssues(prototype, false, inwardIssueLinks);
      }
    }
  }

  private void addLinkedIssues(Entity prototype, boolean outward, Map<Entity, Iterable<Entity>> issueLinks) {
    Iterable<Entity> linkedIssues = IssueImpl.removeDrafts(IssueLinkPrototypeUtil.getLinkedIssues(issue, prototype, outward));
    // Prototypes with no non-draft linked issues get no map key and no directed link.
    if (!(QueryOperations.isEmpty(linkedIssues))) {
      MapSequence.fromMap(issueLinks).put(prototype, linkedIssues);
      // Undirected prototypes yield BOTH in either pass; directed ones yield OUTWARD or INWARD
      // depending on which pass is running.
      LinkDirection linkDirection = (PrimitiveAssociationSemantics.get(prototype, "directed", Boolean.class, null)) ? (outward ? LinkDirection.OUTWARD : LinkDirection.INWARD) : LinkDirection.BOTH;
      SetSequence.fromSet(distinguishableDirectedLinks).addElement(((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "IssueLinkPrototype")).getDirectedLink(linkDirection, prototype));
    }
  }

  public boolean hasLinks() {
    return SetSequence.fromSet(distinguishableDirectedLinks).isNotEmpty();
  }

  public Iterable<DirectedLink> getDistinguishableDirectedLinks() {
    return distinguishableDirectedLinks;
  }

  /**
   * Returns null when the prototype had no linked issues in that direction.
   */
  public Iterable<Entity> getLinks(Entity linkPrototype, boolean outward) {
    return MapSequence.fromMap((outward ? outwardIssueLinks : inwardIssueLinks)).get(linkPrototype);
  }
}
