/*
 * Holds a keyword provider together with the node list, offsets and text of one piece of input.
 * Once a field value is chosen, a FieldValueNode can then be built at that same place with the
 * same span.
 */
package jetbrains.charisma.smartui.parser.parseTreeNode;

import java.util.List;

import jetbrains.charisma.smartui.parser.filterCreator.IFieldValue;

public class KeyWordProviderNodeFactory<T> {

  private final T keyWordProvider;
  private List<ParseTreeNode> nodes;
  private int startOffset;
  private int endOffset;
  private String textValue;

  public KeyWordProviderNodeFactory(T keyWordProvider, List<ParseTreeNode> nodes, int startOffset, int endOffset, String textValue) {
    this.keyWordProvider = keyWordProvider;
    this.nodes = nodes;
    this.startOffset = startOffset;
    this.endOffset = endOffset;
    this.textValue = textValue;
  }

  public T getKeyWordProvider() {
    return keyWordProvider;
  }

  /**
   * Each call creates one more node and adds it to the shared list, because the node constructor
   * registers itself.
   */
  public FieldValueNode toFilterFieldNode(IFieldValue filterField) {
    return new FieldValueNode(filterField, nodes, startOffset, endOffset, textValue);
  }

  public int getStartPosition() {
    return startOffset;
  }

  public int getEndPosition() {
    return endOffset;
  }
}
