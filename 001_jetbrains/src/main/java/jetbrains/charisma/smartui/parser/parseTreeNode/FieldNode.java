/*
 * Parse tree node of type FIELD that also keeps the BaseField it refers to. Like every
 * ParseTreeNode, it adds itself to the shared node list when it is constructed.
 */
package jetbrains.charisma.smartui.parser.parseTreeNode;

import java.util.List;

import jetbrains.charisma.smartui.keyword.BaseField;

public class FieldNode extends ParseTreeNode {

  private BaseField field;

  public FieldNode(BaseField field, List<ParseTreeNode> nodes, int startOffset, int endOffset, String value) {
    super(NodeType.FIELD, nodes, startOffset, endOffset, value);
    this.field = field;
  }

  public FieldNode(BaseField field, List<ParseTreeNode> nodes, int index, String value) {
    super(NodeType.FIELD, nodes, index, value);
    this.field = field;
  }

  public BaseField getField() {
    return field;
  }
}
