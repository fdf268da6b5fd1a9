/*
 * Filter-building listener for issue search. On top of the inherited routing of text, sort terms
 * and errors, it hands each recognized keyword to that keyword's own provider, which adds its
 * condition to the issue-properties filter. IssueSearchRequest creates one listener per OR item,
 * so each item gets its own properties filter.
 */
package jetbrains.charisma.smartui.parser.searchRequest;

import jetbrains.charisma.smartui.filter.IssuePropertiesFilter;
import jetbrains.charisma.smartui.filter.SortIssueFilter;
import jetbrains.charisma.smartui.filter.TextSearchFilter;
import jetbrains.charisma.smartui.parser.filterCreator.LegacyFilterField;
import jetbrains.charisma.smartui.parser.parseTreeNode.CategoryNode;
import jetbrains.charisma.smartui.parser.parseTreeNode.KeyWordProviderNodeFactory;
import jetbrains.charisma.smartui.parser.parseTreeNode.TextNode;

public class IssueFilterCreatorWordsChainListener extends AbstractFilterCreatorWordsListener<LegacyFilterField> {
  private IssuePropertiesFilter issuePropertiesFilter;

  public IssueFilterCreatorWordsChainListener(TextSearchFilter textSearchFilter, IssuePropertiesFilter categorySearch, SortIssueFilter sortFilter) {
    super(textSearchFilter, sortFilter);
    this.issuePropertiesFilter = categorySearch;
  }

  /**
   * The provider decides how the keyword becomes a condition; this method only supplies the target
   * filter.
   */
  @Override
  public void keywordFound(final CategoryNode category, TextNode commaNode, final KeyWordProviderNodeFactory<LegacyFilterField> keyWordProviderNode) {
    keyWordProviderNode.getKeyWordProvider().addToIssuesPropertiesFilter(category, commaNode, keyWordProviderNode, issuePropertiesFilter);
  }

}
