/*
 * Works out which links were removed or added between two versions of an issue by joining the
 * results of a legacy and a modern strategy. Each strategy is a subclass that implements
 * getAccessibleNonDraftLinksExcepting. For removed and added links, the previous and next versions
 * are passed in opposite orders. When the two versions use different link storage, both static
 * helpers return an empty sequence.
 */
package jetbrains.youtrack.links.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.Collections;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public abstract class IssueLinkHistory {

  /**
   * Shared instances used by getRemovedLinks and getAddedLinks.
   */
  private static final ModernIssueLinkHistory MODERN_ISSUE_LINK_HISTORY = new ModernIssueLinkHistory();
  private static final LegacyIssueLinkHistory LEGACY_ISSUE_LINK_HISTORY = new LegacyIssueLinkHistory();

  public Iterable<Link> getRemoved(Entity currentIssue, Entity prevIssue, Entity nextIssue) {
    return getAccessibleNonDraftLinksExcepting(currentIssue, prevIssue, nextIssue);
  }

  public Iterable<Link> getAdded(Entity currentIssue, Entity prevIssue, Entity nextIssue) {
    // Swapping next and prev turns the removed-links query into the added-links query.
    return getAccessibleNonDraftLinksExcepting(currentIssue, nextIssue, prevIssue);
  }

  protected abstract Iterable<Link> getAccessibleNonDraftLinksExcepting(Entity currentIssue, Entity firstIssue, Entity secondIssue);

  public static Iterable<Link> getRemovedLinks(Entity currentIssue, Entity prevIssue, Entity nextIssue) {
    // Across a change of storage no difference is reported, not even from the legacy strategy.
    if (matchesRefactoringMoment(prevIssue, nextIssue)) {
      return Sequence.fromIterable(Collections.<Link>emptyList());
    }
    // Legacy results come first in the joined sequence, followed by modern ones.
    return Sequence.fromIterable(IssueLinkHistory.LEGACY_ISSUE_LINK_HISTORY.getRemoved(currentIssue, prevIssue, nextIssue)).concat(Sequence.fromIterable(IssueLinkHistory.MODERN_ISSUE_LINK_HISTORY.getRemoved(currentIssue, prevIssue, nextIssue)));
  }

  public static Iterable<Link> getAddedLinks(Entity currentIssue, Entity prevIssue, Entity nextIssue) {
    if (matchesRefactoringMoment(prevIssue, nextIssue)) {
      return Sequence.fromIterable(Collections.<Link>emptyList());
    }
    return Sequence.fromIterable(IssueLinkHistory.LEGACY_ISSUE_LINK_HISTORY.getAdded(currentIssue, prevIssue, nextIssue)).concat(Sequence.fromIterable(IssueLinkHistory.MODERN_ISSUE_LINK_HISTORY.getAdded(currentIssue, prevIssue, nextIssue)));
  }

  /**
   * True when one version has entries in issueLinks2 and the other has linked issues per
   * IssueLinkPrototypeUtil, checked both ways. Example: prev with issueLinks2 entries and next
   * with linked issues gives true. If neither version has issueLinks2 entries, the result is
   * false.
   */
  public static boolean matchesRefactoringMoment(Entity prevIssue, Entity nextIssue) {
    if (Sequence.fromIterable(AssociationSemantics.getToMany(prevIssue, "issueLinks2")).isNotEmpty() && !(QueryOperations.isEmpty(IssueLinkPrototypeUtil.getAllLinkedIssues(nextIssue)))) {
      return true;
    }
    if (Sequence.fromIterable(AssociationSemantics.getToMany(nextIssue, "issueLinks2")).isNotEmpty() && !(QueryOperations.isEmpty(IssueLinkPrototypeUtil.getAllLinkedIssues(prevIssue)))) {
      return true;
    }
    return false;
  }

}
