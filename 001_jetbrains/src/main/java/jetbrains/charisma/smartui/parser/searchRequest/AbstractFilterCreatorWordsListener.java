/*
 * Turns search-request parser callbacks into filter updates: found text goes to the text-search
 * filter, while sort keywords and parse errors go to the sort filter. Bare category names are
 * ignored. Subclasses handle field keywords and get the same two filters through this constructor.
 */
package jetbrains.charisma.smartui.parser.searchRequest;

import jetbrains.charisma.smartui.filter.SortIssueFilter;
import jetbrains.charisma.smartui.filter.TextSearchFilter;
import jetbrains.charisma.smartui.parser.parseTreeNode.FieldNode;
import jetbrains.charisma.smartui.parser.parseTreeNode.TextNode;

public abstract class AbstractFilterCreatorWordsListener<T> implements SearchRequestParserListener<T> {
  private TextSearchFilter textSearchFilter;
  private SortIssueFilter sortFilter;

  public AbstractFilterCreatorWordsListener(TextSearchFilter textSearchFilter, SortIssueFilter sortFilter) {
    this.textSearchFilter = textSearchFilter;

    this.sortFilter = sortFilter;
  }

  public void textFound(final TextNode genTextSearchModifier, final TextNode textNode) {
    textSearchFilter.addTextNode(genTextSearchModifier, textNode);
  }


  @Override
  public void sortKeywordFound(final FieldNode categoryNode, final TextNode commaNode, final FieldNode sortCategoryNode) {
    sortFilter.addSortCategory(categoryNode, commaNode, sortCategoryNode);
  }

  public void categoryFound(final FieldNode categoryNode) {

  }

  /**
   * Only the error object is kept, so the offsets of the faulty span are dropped here.
   */
  @Override
  public void errorFound(final ParseError parseError, final int startOffset, final int endOffset) {
    sortFilter.addParseError(parseError);
  }
}
