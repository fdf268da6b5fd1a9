/*
 * Supplies IssueLinkHistory with links stored as separate link entities in the "issueLinks2"
 * association, each with "source" and "target" ends. It takes the links on fromIssue that are
 * absent from the excepted issue version. It keeps those whose far issue is non-draft and
 * readable, then wraps each one as a LegacyLink seen from current.
 */
package jetbrains.youtrack.links.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class LegacyIssueLinkHistory extends IssueLinkHistory {
  @Override
  protected Iterable<Link> getAccessibleNonDraftLinksExcepting(final Entity current, Entity fromIssue, Entity exceptedIssueVersion) {
    // The far end used by the draft and access filter is worked out relative to current, not
    // fromIssue, and the same issue is passed to each LegacyLink.
    return Sequence.fromIterable(whereAccessibleNonDrfat(current, QueryOperations.exclude(AssociationSemantics.getToMany(fromIssue, "issueLinks2"), AssociationSemantics.getToMany(exceptedIssueVersion, "issueLinks2")))).select(new ISelector<Entity, Link>() {
      @Override
      public Link select(Entity it) {
        return new LegacyLink(current, it);
      }
    });
  }

  private static Iterable<Entity> whereAccessibleNonDrfat(final Entity fromIssue, Iterable<Entity> links) {
    return Sequence.fromIterable(links).where(new IWhereFilter<Entity>() {
      @Override
      public boolean accept(Entity it) {
        Entity toIssue = getOpposite(fromIssue, it);
        return !(((IssueImpl) DnqUtils.getPersistentClassInstance(toIssue, "Issue")).isDraft(toIssue)) && ((IssueImpl) DnqUtils.getPersistentClassInstance(toIssue, "Issue")).isAccessible(Operation.READ, toIssue);
      }
    });
  }

  /**
   * If issue is the link's source, the target is returned; in every other case the source is
   * returned.
   */
  private static Entity getOpposite(Entity issue, Entity link) {
    return (isOutward(issue, link) ? AssociationSemantics.getToOne(link, "target") : AssociationSemantics.getToOne(link, "source"));
  }

  private static boolean isOutward(Entity issue, Entity link) {
    return EntityOperations.equals(AssociationSemantics.getToOne(link, "source"), issue);
  }
}
