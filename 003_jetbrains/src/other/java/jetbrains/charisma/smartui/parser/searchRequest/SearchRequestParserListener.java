/*
 * Receives what SearchRequestParser recognises, in token order: free text with any '!' node,
 * keywords and sort keywords with their category and comma context, category names, and parse
 * errors.
 */
package jetbrains.charisma.smartui.parser.searchRequest;

import jetbrains.charisma.smartui.parser.parseTreeNode.CategoryNode;
import jetbrains.charisma.smartui.parser.parseTreeNode.KeyWordProviderNodeFactory;
import jetbrains.charisma.smartui.parser.parseTreeNode.TextNode;

public interface SearchRequestParserListener<T> {
  void textFound(TextNode genSearchModifierNode, TextNode node);

  void keywordFound(CategoryNode categoryNode, TextNode commaNode, KeyWordProviderNodeFactory<T> node);

  void sortKeywordFound(CategoryNode categoryNode, TextNode commaNode, CategoryNode node);

  void categoryFound(CategoryNode categoryNode);

  void errorFound(ParseError error);
}
