/*
 * Two-slot tuple pairing a prefix parse node (slot 0) with a field value node (slot 1). The
 * one-argument accessors set a slot through the tuple's setter and return its result. assignFrom
 * copies both slots from another tuple and returns the result of assign cast to TreeNodePair.
 */
package jetbrains.charisma.smartui.filter;

import jetbrains.charisma.smartui.parser.parseTreeNode.FieldValueNode;
import jetbrains.charisma.smartui.parser.parseTreeNode.ParseTreeNode;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;

public class TreeNodePair extends MultiTuple._2<ParseTreeNode, FieldValueNode> {
  public TreeNodePair() {
    super();
  }

  public TreeNodePair(ParseTreeNode prefix, FieldValueNode fieldNode) {
    super(prefix, fieldNode);
  }

  public ParseTreeNode prefix(ParseTreeNode value) {
    return super._0(value);
  }

  public FieldValueNode fieldNode(FieldValueNode value) {
    return super._1(value);
  }

  public ParseTreeNode prefix() {
    return super._0();
  }

  public FieldValueNode fieldNode() {
    return super._1();
  }

  public TreeNodePair assignFrom(Tuples._2<ParseTreeNode, FieldValueNode> from) {
    return ((TreeNodePair) super.assign(from));
  }
}
