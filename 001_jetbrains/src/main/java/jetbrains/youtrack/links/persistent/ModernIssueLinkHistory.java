/*
 * Lists the links that one issue version has and another lacks, across every association the links
 * cache returns for BOTH directions. For each association it takes the targets reached from
 * fromIssue, removes those also reached from exceptedIssueVersion, and drops drafts and issues
 * that fail the READ access check. Each remaining target becomes a LinkImpl whose source is
 * current, using the prototype and direction from the map value.
 */
package jetbrains.youtrack.links.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Link history over the link prototypes' associations: the links one issue snapshot has through
 * any association that the other snapshot lacks.
 */
public class ModernIssueLinkHistory extends IssueLinkHistory {
  /**
   * The result is a fresh list built in full on each call; it is empty when no association yields
   * a new, visible target.
   */
  @Override
  protected Iterable<Link> getAccessibleNonDraftLinksExcepting(final Entity current, Entity fromIssue, Entity exceptedIssueVersion) {
    List<Link> result = ListSequence.fromList(new ArrayList<Link>());
    Map<String, Link_Direction> associations = ((LinkAssociationsCache) ServiceLocator.getBean("linkAssociationsCache")).getAssociations(LinkDirection.BOTH);
    for (Map.Entry<String, Link_Direction> association : MapSequence.fromMap(associations).entrySet()) {
      // The difference is taken per association. A target linked in both versions under the same
      // association is left out, while one linked under a different association in each version is
      // kept.
      Iterable<Entity> linked = QueryOperations.exclude(AssociationSemantics.getToMany(fromIssue, association.getKey()), AssociationSemantics.getToMany(exceptedIssueVersion, association.getKey()));
      for (Entity toIssue : Sequence.fromIterable(linked)) {
        // The draft check runs before the access check, so access is only evaluated for non-draft
        // issues.
        if (!(((IssueImpl) DnqUtils.getPersistentClassInstance(toIssue, "Issue")).isDraft(toIssue)) && ((IssueImpl) DnqUtils.getPersistentClassInstance(toIssue, "Issue")).isAccessible(Operation.READ, toIssue)) {
          // current, not fromIssue, is the link source. The direction comes from the association's
          // Link_Direction value, so an inward association yields an inward link.
          ListSequence.fromList(result).addElement(new LinkImpl(association.getValue().linkPrototype(), current, toIssue, association.getValue().outward()));
        }
      }
    }
    return result;
  }
}
