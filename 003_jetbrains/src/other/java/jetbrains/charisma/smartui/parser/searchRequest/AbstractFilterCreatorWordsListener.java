/*
 * Receives parser callbacks and routes them into filters supplied at construction: free text goes
 * to the text-search filter, while sort keywords and parse errors both go to the sort filter.
 * Category hits are ignored, and keyword handling is left to subclasses through the listener's
 * keywordFound.
 */
package jetbrains.charisma.smartui.parser.searchRequest;

import jetbrains.charisma.smartui.filter.SortIssueFilter;
import jetbrains.charisma.smartui.filter.TextSearchFilter;
import jetbrains.charisma.smartui.parser.parseTreeNode.CategoryNode;
import jetbrains.charisma.smartui.parser.parseTreeNode.TextNode;

public abstract class AbstractFilterCreatorWordsListener<T> implements SearchRequestParserListener<T> {
  private TextSearchFilter textSearchFilter;
  private SortIssueFilter sortFilter;

  public AbstractFilterCreatorWordsListener(final TextSearchFilter textSearchFilter, final SortIssueFilter sortFilter) {
    this.textSearchFilter = textSearchFilter;
    this.sortFilter = sortFilter;
  }

  @Override
  public void textFound(TextNode genTextSearchModifier, final TextNode textNode) {
    this.textSearchFilter.addTextNode(genTextSearchModifier, textNode);
  }

  @Override
  public void sortKeywordFound(final CategoryNode categoryNode, final TextNode commaNode, final CategoryNode sortCategoryNode) {
    this.sortFilter.addSortCategory(categoryNode, commaNode, sortCategoryNode);
  }

  /**
   * A bare category adds nothing to either filter.
   */
  @Override
  public void categoryFound(final CategoryNode categoryNode) {
  }

  /**
   * Errors are kept on the sort filter, which in IssueSearchRequest is one object shared by all OR
   * items.
   */
  @Override
  public void errorFound(final ParseError parseError) {
    this.sortFilter.addParseError(parseError);
  }
}
