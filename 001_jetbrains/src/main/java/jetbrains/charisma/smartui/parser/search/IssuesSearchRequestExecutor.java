/*
 * Turns the pieces of a parsed search request into lazy issue queries. Field values, ranges, "has
 * field" checks and folders go to the field or folder objects, using the inherited context and
 * current user me. Text goes to the full-text index. Partial results are combined by intersect for
 * and and union for or. merge then folds the inherited pos and neg maps into one query.
 */
package jetbrains.charisma.smartui.parser.search;

import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.parser.filterCreator.IFieldValue;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.TextIndexOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class IssuesSearchRequestExecutor extends SearchRequestExecutor<Iterable<Entity>> {

  public IssuesSearchRequestExecutor() {
  }


  @Nullable
  protected Iterable<Entity> filterContextIssueFolder(@NotNull final Entity folder, Context context, Entity me) {
    // Looks up the folder's persistent class instance and asks it for its issues for the current
    // user and context.
    return ((IssueFolderImpl) DnqUtils.getPersistentClassInstance(folder, "IssueFolder")).getIssues(me, context, false, folder);
  }

  protected Iterable<Entity> hasField(BaseField field) {
    return field.filterHasField(context, me);
  }

  /**
   * nodeIsPos is ignored here; negation is applied later, when merge subtracts the neg map.
   */
  protected Iterable<Entity> getValue(BaseField field, IFieldValue value, boolean nodeIsPos) {
    return field.filter(value, context, me);
  }

  protected Iterable<Entity> getRangeValue(BaseField field, IFieldValue leftValue, IFieldValue rightValue, boolean nodeIsPos) {
    // nodeIsPos is ignored as well; the field builds the range query from both bounds.
    return field.getIssueRange(leftValue, rightValue, context, me);
  }

  @NotNull
  protected Iterable<Entity> filterText(boolean pos, String text) {
    return fullTextSearch(pos, text);
  }

  protected Iterable<Entity> and(@NotNull Iterable<Entity> left, @NotNull Iterable<Entity> right) {
    return QueryOperations.intersect(left, right);
  }

  protected Iterable<Entity> or(@NotNull Iterable<Entity> left, @NotNull Iterable<Entity> right) {
    return QueryOperations.union(left, right);
  }

  /**
   * Positive parts are intersected, then each negative part is subtracted. With pos {A, B} and neg
   * {C} the result is (A ∩ B) minus C. With pos empty it is all issues minus C. With both maps
   * empty it is all issues.
   */
  @NotNull
  protected Iterable<Entity> merge() {
    Iterable<Entity> result = null;
    for (Iterable<Entity> positive : MapSequence.fromMap(pos).values()) {
      if (result == null) {
        result = positive;
      } else {
        result = QueryOperations.intersect(result, positive);
      }
    }
    for (Iterable<Entity> negative : MapSequence.fromMap(neg).values()) {
      if (result == null) {
        // With no positive part, subtraction starts from every issue.
        result = (Iterable<Entity>) QueryOperations.queryGetAll("Issue");
      }
      result = QueryOperations.exclude(result, negative);
    }
    Iterable merged = (result != null ? result : (Iterable<Entity>) QueryOperations.queryGetAll("Issue"));
    // A null result raises IllegalStateException rather than being returned.
    if (merged == null) {
      throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "jetbrains/charisma/smartui/parser/search/IssuesSearchRequestExecutor", "merge"));
    }
    return merged;
  }

  @NotNull
  protected Iterable<Entity> empty() {
    Iterable emptyIssues = QueryOperations.empty("Issue");
    if (emptyIssues == null) {
      throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "jetbrains/charisma/smartui/parser/search/IssuesSearchRequestExecutor", "empty"));
    }
    return emptyIssues;
  }

  public static Iterable<Entity> fullTextSearch(boolean pos, String query) {
    // Searches the text index over the Issue type; the negative form is every issue minus the
    // matches.
    Iterable<Entity> matchingIssues = TextIndexOperations.search(null, "Issue", query);
    return pos ? matchingIssues : QueryOperations.exclude(QueryOperations.queryGetAll("Issue"), matchingIssues);
  }
}
