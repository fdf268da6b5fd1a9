/*
 * Prefix-tree entry for bare issue numbers that is not bound to one project. For a positive
 * number, getValues and getDescendantValues both return issues whose numberInProject equals it
 * exactly; zero or a negative number gives an empty sequence. Drafts are dropped, results are
 * sorted by project name, and each issue is wrapped as IssueSuggestableFieldValue. Predicates are
 * checked against a matcher with a null project, which accepts any project list for the accepted
 * fields.
 */
package jetbrains.charisma.smartui.parser.filterCreator;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Collections;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.prefixTree.IPredicate;
import jetbrains.mps.parser.runtime.prefixTree.LongPrefixIterable;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.exodus.query.SortByLinkProperty;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IssueNumberPrefixIterable extends LongPrefixIterable<IFieldValue> {
  private IFieldValue projectMatcher;

  public IssueNumberPrefixIterable() {
    this.projectMatcher = new IssueIdProjectMatcher(null);
  }

  public Iterable<IFieldValue> getValues(long number) {
    if (number > 0) {
      // The query starts from a null source rather than one project's issues, so an issue numbered
      // 12 in each of several projects is matched.
      return toFieldValue(QueryOperations.query(null, "Issue", new PropertyEqual("numberInProject", number)));
    }
    return Sequence.fromIterable(Collections.<IFieldValue>emptyList());
  }

  public Iterable<IFieldValue> getDescendantValues(long number) {
    if (number > 0) {
      // Descendants are the same exact match as getValues: typing 12 yields issues numbered 12,
      // not 120.
      return toFieldValue(QueryOperations.query(null, "Issue", new PropertyEqual("numberInProject", number)));
    }
    return Sequence.fromIterable(Collections.<IFieldValue>emptyList());
  }

  public boolean matches(IPredicate<IFieldValue> predicate) {
    return predicate == null || predicate.matches(projectMatcher);
  }

  private Iterable<IFieldValue> toFieldValue(Iterable<Entity> issues) {
    // Removes drafts first, then sorts by the name of each issue's project before wrapping.
    return Sequence.fromIterable(QueryOperations.query(IssueImpl.removeDrafts(issues), "Issue", new SortByLinkProperty(null, "Project", "name", "project", true))).select(new ISelector<Entity, IFieldValue>() {
      public IFieldValue select(Entity it) {
        return new IssueSuggestableFieldValue(it);
      }
    });
  }


  public static class IssueSuggestableFieldValue extends BaseIssueIdFieldValue {
    public IssueSuggestableFieldValue(Entity issue) {
      super(issue);
    }

    /**
     * For an issue in project "ABC" the result is 3 + 1 = 4, the position of the first digit in
     * "ABC-12".
     */
    public int getMatchingStart() {
      //project shortName + dash
      return (PrimitiveAssociationSemantics.get(((IssueImpl) DnqUtils.getPersistentClassInstance(this.issue, "Issue")).getProject(this.issue), "shortName", String.class, null)).length() + 1;
    }
  }
}
