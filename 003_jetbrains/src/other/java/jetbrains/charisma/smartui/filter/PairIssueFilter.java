/*
 * Joins a text search filter and an issue properties filter with AND, treating an empty side as
 * absent. getUnsecured intersects both result sets, returns the one non-empty side's set, or
 * returns null when both are empty; containsUnsecured ANDs only the non-empty sides, so it is true
 * when both are empty. Project matching and the next-OR-node link go to the properties filter
 * alone.
 */
package jetbrains.charisma.smartui.filter;

import com.jetbrains.teamsys.database.Entity;

import jetbrains.charisma.smartui.parser.parseTreeNode.TextNode;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class PairIssueFilter extends AbstractFilter<Entity> {
  private TextSearchFilter textSearchFilter;
  private IssuePropertiesFilter issuePropertiesFilter;

  public PairIssueFilter(TextSearchFilter textSearchFilter, IssuePropertiesFilter issuePropertiesFilter) {
    this.textSearchFilter = textSearchFilter;
    this.issuePropertiesFilter = issuePropertiesFilter;
  }

  public void setNextOrNode(TextNode nextOrNode) {
    issuePropertiesFilter.setNextOrNode(nextOrNode);
  }

  @Override
  public Iterable<Entity> getUnsecured(final Context context, Entity me) {
    Iterable<Entity> r1 = null;
    if (!(textSearchFilter.isEmpty())) {
      r1 = textSearchFilter.getUnsecured(context, me);
    }
    Iterable<Entity> r2 = null;
    if (!(issuePropertiesFilter.isEmpty())) {
      r2 = issuePropertiesFilter.getUnsecured(context, me);
    }
    // Example: only text filled gives r1; both filled gives their intersection; neither gives
    // null.
    if (r1 == null) {
      return r2;
    } else {
      if (r2 == null) {
        return r1;
      } else {
        return QueryOperations.intersect(r1, r2);
      }
    }
  }

  @Override
  public boolean containsUnsecured(final Entity issue, final Context context, Entity me) {
    // Starts true so an empty side imposes no condition; && also skips the properties check once
    // the text check fails.
    boolean res = true;
    if (!(textSearchFilter.isEmpty())) {
      res = res && textSearchFilter.containsUnsecured(issue, context, me);
    }
    if (!(issuePropertiesFilter.isEmpty())) {
      res = res && issuePropertiesFilter.containsUnsecured(issue, context, me);
    }
    return res;
  }

  @Override
  public void traverse(_FunctionTypes._void_P1_E0<? super AbstractFilter<Entity>> visitor) {
    visitor.invoke(this);
    // Visits this pair, then the text side, then the properties side, whether or not either is
    // empty.
    textSearchFilter.traverse(visitor);
    issuePropertiesFilter.traverse(visitor);
  }

  @Override
  public Iterable<Entity> getMatchingProjects() {
    return issuePropertiesFilter.getMatchingProjects();
  }

  @Override
  public void append(StringBuilder builder) {
    if (!(issuePropertiesFilter.isEmpty())) {
      issuePropertiesFilter.append(builder);
    }
    // The separator is written only when both sides contribute, giving "properties AND text".
    if (!(textSearchFilter.isEmpty()) && !(issuePropertiesFilter.isEmpty())) {
      builder.append(" AND ");
    }
    if (!(textSearchFilter.isEmpty())) {
      textSearchFilter.append(builder);
    }
  }

  public TextSearchFilter getTextSearchFilter() {
    return textSearchFilter;
  }

  public IssuePropertiesFilter getIssuePropertiesFilter() {
    return issuePropertiesFilter;
  }

}
