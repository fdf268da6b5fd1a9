/*
 * Evaluates a parsed search query against one fixed issue, so every node of the query yields a
 * Boolean instead of a set of issues. Field, range, text and saved-folder terms each test the
 * stored issue, `and`/`or` combine those Booleans, and `merge` folds the per-group positive and
 * negative results into the final answer. The `context`, `me`, `pos` and `neg` state used here is
 * inherited from the base executor.
 */
package jetbrains.charisma.smartui.parser.search;

import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.parser.filterCreator.IFieldValue;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.textindex.TextIndexManager;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class MatchesSearchRequestExecutor extends SearchRequestExecutor<Boolean> {
  /**
   * The single issue that every test runs against; it is set once by the constructor.
   */
  private Entity issue;

  public MatchesSearchRequestExecutor(Entity issue) {
    this.issue = issue;
  }

  protected Boolean hasField(BaseField field) {
    return field.matchesHasField(issue, context, me);
  }

  @Nullable
  protected Boolean filterContextIssueFolder(@NotNull Entity folder, Context context, Entity me) {
    // Re-parses the folder's saved query with a null folder list and tests the issue against it,
    // which builds another executor of this kind. Because `Parser.parse` calls
    // `setContextFolder(null)` on the given context, the context's folder changes as a side
    // effect. The `context` and `me` parameters hide the inherited fields.
    return ((Parser) ServiceLocator.getBean("parser")).parse(null, ((IssueFolderImpl) DnqUtils.getPersistentClassInstance(folder, "IssueFolder")).getQuery(folder), context).matchesIssue(issue, context, me);
  }

  protected Boolean getValue(BaseField field, IFieldValue value, boolean nodeIsPos) {
    return field.matchesIssue(issue, value, context, me);
  }

  protected Boolean getRangeValue(BaseField field, IFieldValue leftValue, IFieldValue rightValue, boolean nodeIsPos) {
    return field.matchesIssueRange(issue, leftValue, rightValue, context, me);
  }

  @NotNull
  protected Boolean filterText(boolean pos, String text) {
    // Comparing against `pos` inverts negated terms. With pos=false and an issue that matches the
    // text, the result is false; with pos=false and no match, it is true.
    Boolean b = (pos == ((TextIndexManager) ServiceLocator.getBean("textIndexManager")).matchesQuery(issue, text));
    if (b == null) {
      throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "jetbrains/charisma/smartui/parser/search/MatchesSearchRequestExecutor", "filterText"));
    }
    return b;
  }

  /**
   * Unboxes both sides; a null argument raises IllegalArgumentException instead of a
   * NullPointerException.
   */
  protected Boolean and(@NotNull Boolean left, @NotNull Boolean right) {
    if (left == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "left", "jetbrains/charisma/smartui/parser/search/MatchesSearchRequestExecutor", "and"));
    }
    if (right == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "right", "jetbrains/charisma/smartui/parser/search/MatchesSearchRequestExecutor", "and"));
    }
    return left && right;
  }

  protected Boolean or(@NotNull Boolean left, @NotNull Boolean right) {
    if (left == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "left", "jetbrains/charisma/smartui/parser/search/MatchesSearchRequestExecutor", "or"));
    }
    if (right == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "right", "jetbrains/charisma/smartui/parser/search/MatchesSearchRequestExecutor", "or"));
    }
    return left || right;
  }

  @NotNull
  protected Boolean merge() {
    // With no groups in either map, the loop never runs and the issue matches.
    boolean result = true;
    for (String filterGroup : SetSequence.fromSet(MapSequence.fromMap(pos).keySet()).union(SetSequence.fromSet(MapSequence.fromMap(neg).keySet()))) {
      // A group passes if it has no positive entry or its positive entry is true, and it has no
      // negative entry or its negative entry is false. Example: pos={a:true}, neg={a:true} gives
      // p=true, n=true, so the result is false.
      boolean p = !(MapSequence.fromMap(pos).containsKey(filterGroup)) || MapSequence.fromMap(pos).get(filterGroup);
      boolean n = MapSequence.fromMap(neg).containsKey(filterGroup) && MapSequence.fromMap(neg).get(filterGroup);
      result = result && p && !n;
    }
    Boolean b = result;
    if (b == null) {
      throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "jetbrains/charisma/smartui/parser/search/MatchesSearchRequestExecutor", "merge"));
    }
    return b;
  }

  @NotNull
  protected Boolean empty() {
    // An empty result is expressed as false, so the issue does not match.
    Boolean b = false;
    if (b == null) {
      throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "jetbrains/charisma/smartui/parser/search/MatchesSearchRequestExecutor", "empty"));
    }
    return b;
  }
}
