/*
 * Pairs a text search filter with an issue fields filter to form one OR branch. append writes the
 * fields part, then " AND " only when both parts are non-empty, then the text part. Both parts
 * give "<fields> AND <text>", and only text gives the text alone.
 */
package jetbrains.charisma.smartui.filter;

import jetbrains.charisma.smartui.parser.parseTreeNode.TextNode;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;

public class PairIssueFilter extends AbstractFilter<Entity> {
  private TextSearchFilter textSearchFilter;
  private IssueFieldsFilter issuePropertiesFilter;


  public PairIssueFilter(TextSearchFilter textSearchFilter, IssueFieldsFilter issuePropertiesFilter) {
    super();
    this.textSearchFilter = textSearchFilter;
    this.issuePropertiesFilter = issuePropertiesFilter;

  }

  /**
   * The next OR node is passed only to the fields filter; the text filter does not receive it.
   */
  public void setNextOrNode(TextNode nextOrNode) {
    this.issuePropertiesFilter.setNextOrNode(nextOrNode);
  }

  /**
   * Visits this filter, then the text filter, then the fields filter. This is not the order append
   * writes them.
   */
  public void traverse(_FunctionTypes._void_P1_E0<? super AbstractFilter<Entity>> visitor) {
    visitor.invoke(this);
    this.textSearchFilter.traverse(visitor);
    this.issuePropertiesFilter.traverse(visitor);
  }

  public void append(StringBuilder builder) {
    if (!(this.issuePropertiesFilter.isEmpty())) {
      this.issuePropertiesFilter.append(builder);
    }
    if ((!(this.textSearchFilter.isEmpty()) && !(this.issuePropertiesFilter.isEmpty()))) {
      builder.append(" AND ");
    }
    if (!(this.textSearchFilter.isEmpty())) {
      this.textSearchFilter.append(builder);
    }
  }

  public TextSearchFilter getTextSearchFilter() {
    return textSearchFilter;
  }

  public IssueFieldsFilter getIssuePropertiesFilter() {
    return issuePropertiesFilter;
  }
}
