/*
 * Builds issue filters from a parsed search request by adding field-value keywords to an
 * issue-fields filter. It inherits the text and sort handling from its base class.
 */
package jetbrains.charisma.smartui.parser.searchRequest;

import jetbrains.charisma.smartui.filter.IssueFieldsFilter;
import jetbrains.charisma.smartui.filter.SortIssueFilter;
import jetbrains.charisma.smartui.filter.TextSearchFilter;
import jetbrains.charisma.smartui.parser.filterCreator.IFieldValue;
import jetbrains.charisma.smartui.parser.parseTreeNode.FieldNode;
import jetbrains.charisma.smartui.parser.parseTreeNode.KeyWordProviderNodeFactory;
import jetbrains.charisma.smartui.parser.parseTreeNode.TextNode;

public class IssueFilterCreatorWordsChainListener extends AbstractFilterCreatorWordsListener<IFieldValue> {
  private IssueFieldsFilter issuePropertiesFilter;

  public IssueFilterCreatorWordsChainListener(TextSearchFilter textSearchFilter, IssueFieldsFilter categorySearch, SortIssueFilter sortFilter) {
    super(textSearchFilter, sortFilter);
    this.issuePropertiesFilter = categorySearch;

  }

  /**
   * The node's own keyword provider decides how to add itself to the issue-fields filter. It
   * receives the category and comma nodes found with it.
   */
  public void keywordFound(final FieldNode category, final TextNode commaNode, final KeyWordProviderNodeFactory<IFieldValue> keyWordProviderNode) {
    keyWordProviderNode.getKeyWordProvider().addToIssuesPropertiesFilter(category, commaNode, keyWordProviderNode, issuePropertiesFilter);
  }
}
