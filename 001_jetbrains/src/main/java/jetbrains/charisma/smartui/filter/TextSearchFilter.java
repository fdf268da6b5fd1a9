/*
 * Collects text nodes from a parsed query and builds a search string from them, cached in query
 * and cleared on every addTextNode. A single node yields its text as is. With more nodes, only
 * TEXT nodes are joined, with a space only where the source positions show a gap.
 */
package jetbrains.charisma.smartui.filter;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.smartui.parser.parseTreeNode.NodeType;
import jetbrains.charisma.smartui.parser.parseTreeNode.TextNode;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;

public class TextSearchFilter extends AbstractFilter<Entity> {
  private String query;
  private List<TextNode> textNodes;

  public TextSearchFilter() {
    super();
  }

  public void addTextNode(TextNode genTextSearchModifier, TextNode textNode) {
    if (textNodes == null) {
      textNodes = ListSequence.fromList(new ArrayList<TextNode>());
    }
    // An optional modifier node goes in just before its text node.
    if (genTextSearchModifier != null) {
      ListSequence.fromList(textNodes).addElement(genTextSearchModifier);
    }
    ListSequence.fromList(textNodes).addElement(textNode);
    // Clears the cache so the next getQuery rebuilds it.
    query = null;
  }

  public Iterable<String> getWords() {
    return ListSequence.fromList(textNodes).select(new ISelector<TextNode, String>() {
      public String select(TextNode it) {
        return it.getText();
      }
    });
  }

  public String getQuery() {
    if (query == null) {
      if (ListSequence.fromList(textNodes).count() == 1) {
        TextNode node = ListSequence.fromList(textNodes).first();
        query = node.getText();
      } else if (ListSequence.fromList(textNodes).count() > 1) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        int previousTextNodeEndPosition = 0;
        for (TextNode textNode : ListSequence.fromList(textNodes)) {
          // Nodes of other types are left out of a joined query.
          if (textNode.getType() == NodeType.TEXT) {
            if (!(first)) {
              // if text nodes adjoin when there has been some whitespaces between them then they must be separated by space at least 
              if (previousTextNodeEndPosition < textNode.getStartPosition()) {
                sb.append(" ");
              }
            } else {
              first = false;
            }
            sb.append(textNode.getText());
            previousTextNodeEndPosition = textNode.getEndPosition();
          }
        }
        this.query = sb.toString();
      }
    }
    // Remains null when the node list is empty.
    return this.query;
  }

  public boolean isEmpty() {
    return ListSequence.fromList(textNodes).isEmpty();
  }

  public void append(StringBuilder builder) {
    builder.append("Search: ").append(getQuery());
  }
}
