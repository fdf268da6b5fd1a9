/*
 * Parse tree node holding plain text under a kind chosen by the caller, such as TEXT, OR, COMMA or
 * TEXT_SEARCH_MODIFIER. The text is kept both here and as the base node's value.
 */
package jetbrains.charisma.smartui.parser.parseTreeNode;

import java.util.List;

public class TextNode extends ParseTreeNode {

  private String text;

  public TextNode(NodeType type, String text, List<ParseTreeNode> nodes, int startOffset, int endOffset) {
    super(type, nodes, startOffset, endOffset, text);
    this.text = text;
  }

  public TextNode(NodeType nodeType, List<ParseTreeNode> nodes, int index, String text) {
    super(nodeType, nodes, index, text);
    this.text = text;
  }

  public String getText() {
    return text;
  }
}
