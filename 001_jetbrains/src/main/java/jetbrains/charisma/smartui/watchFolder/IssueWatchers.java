/*
 * Lazily gathers who watches an issue: direct watchers from tag rules of five notify rule types
 * plus star-tag owners, and a map of duplicates watchers, with the view-watchers access check
 * cached separately. getWatchers and getDuplicatesWatchers compute both on first use, reset drops
 * every cached value, and calculate recomputes unconditionally.
 */
package jetbrains.charisma.smartui.watchFolder;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.Map;

import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IssueWatchers {
  private Iterable<Entity> watchers;
  private Boolean accessible;
  private Map<Entity, Entity> duplicatesWatchers;
  private final Entity issue;

  public IssueWatchers(Entity issue) {
    this.issue = issue;
    reset();
  }

  public void reset() {
    accessible = null;
    watchers = null;
    duplicatesWatchers = null;
  }

  public int getSize() {
    // Returns -1 until both values exist and never triggers calculate itself, so call getWatchers
    // or calculate first; the sum adds the map's entry count to the watcher count.
    if (watchers == null || duplicatesWatchers == null) {
      return -1;
    }
    return QueryOperations.getSize(watchers) + MapSequence.fromMap(duplicatesWatchers).count();
  }

  public boolean isAccessible() {
    // Computed once per instance and kept until reset, so a later permission change is not seen
    // before then.
    if (accessible == null) {
      accessible = ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isAccessible(Operation.VIEW_WATCHERS, issue);
    }
    return accessible;
  }

  public Iterable<Entity> getWatchers() {
    if (watchers == null) {
      calculate();
    }
    return watchers;
  }

  public Map<Entity, Entity> getDuplicatesWatchers() {
    if (duplicatesWatchers == null) {
      calculate();
    }
    return duplicatesWatchers;
  }

  public void calculate() {

    // The same rule types feed both queries, so the direct and the duplicates results cover the
    // same notifications.
    RuleType[] ruleTypes = new RuleType[]{RuleType.NOTIFY_ON_COMMENT_POST, RuleType.NOTIFY_ON_ISSUE_UPDATE, RuleType.NOTIFY_ON_NEW_ISSUE, RuleType.NOTIFY_ON_ISSUE_RESOLVE, RuleType.NOTIFY_ON_VOTE};

    watchers = ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getTagWatchers(ruleTypes, issue);
    duplicatesWatchers = ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getDuplicatesTagWatchers(ruleTypes, issue);

    // The distinct owners of this issue's star tags are merged into the direct watchers. This
    // happens before the duplicate filtering below.
    watchers = QueryOperations.union(watchers, QueryOperations.selectDistinct(QueryOperations.query(AssociationSemantics.getToMany(issue, "tags"), "IssueTag", new PropertyEqual("name", IssueTagImpl.getStar())), "owner"));

    // Users who already watch directly, by tag rules or by the star, are removed from the
    // duplicates map, so getSize does not count them twice.
    for (Entity user : Sequence.fromIterable(watchers)) {
      MapSequence.fromMap(duplicatesWatchers).removeKey(user);
    }
  }

  public Entity getIssue() {
    return issue;
  }
}
