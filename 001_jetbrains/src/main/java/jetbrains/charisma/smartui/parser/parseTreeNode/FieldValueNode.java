/*
 * Parse tree node of type FIELD_VALUE that keeps the IFieldValue it stands for. Its text is either
 * passed in together with offsets, or taken from the value's name.
 */
package jetbrains.charisma.smartui.parser.parseTreeNode;

import java.util.List;

import jetbrains.charisma.smartui.parser.filterCreator.IFieldValue;

public class FieldValueNode extends ParseTreeNode {

  private IFieldValue fieldValue;

  public FieldValueNode(IFieldValue value, List<ParseTreeNode> nodes, int startOffset, int endOffset, String textValue) {
    super(NodeType.FIELD_VALUE, nodes, startOffset, endOffset, textValue);
    fieldValue = value;
  }

  /**
   * The index-based form reads its text from value.getName(), so value must not be null.
   */
  public FieldValueNode(IFieldValue value, List<ParseTreeNode> nodes, int index) {
    super(NodeType.FIELD_VALUE, nodes, index, value.getName());
    fieldValue = value;
  }

  public IFieldValue getFieldValue() {
    return fieldValue;
  }
}
