/*
 * Receives parse events: text with its optional modifier, a category, keywords and sort keywords
 * with their category and preceding comma, and errors with their start and end offsets.
 */
package jetbrains.charisma.smartui.parser.searchRequest;

import jetbrains.charisma.smartui.parser.parseTreeNode.FieldNode;
import jetbrains.charisma.smartui.parser.parseTreeNode.KeyWordProviderNodeFactory;
import jetbrains.charisma.smartui.parser.parseTreeNode.TextNode;

public interface SearchRequestParserListener<T> {
  public void textFound(TextNode modifierNode, TextNode textNode);
  public void keywordFound(FieldNode categoryNode, TextNode commaNode, KeyWordProviderNodeFactory<T> keyWordNode);
  public void sortKeywordFound(FieldNode categoryNode, TextNode commaNode, FieldNode sortNode);
  public void categoryFound(FieldNode categoryNode);
  public void errorFound(ParseError error, int start, int end);
}
