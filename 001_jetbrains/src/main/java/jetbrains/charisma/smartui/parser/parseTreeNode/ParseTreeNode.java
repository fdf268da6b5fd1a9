/*
 * Base of a flat parse tree whose nodes all live in one shared list. Each node holds its kind,
 * text and start and end offsets, and adds itself to that list in its constructor, so creating a
 * node is enough to register it. getIndex and unlink look the node up in that same list, and
 * append writes only the node's own text.
 */
package jetbrains.charisma.smartui.parser.parseTreeNode;

import java.util.List;

import jetbrains.mps.internal.collections.runtime.ListSequence;

public abstract class ParseTreeNode {

  protected List<ParseTreeNode> nodes;

  protected int startOffset;
  protected int endOffset;
  protected NodeType type;
  protected String value;

  protected ParseTreeNode(NodeType nodeType, List<ParseTreeNode> nodes, int startOffset, int endOffset, String value) {
    this.type = nodeType;
    this.nodes = nodes;
    this.startOffset = startOffset;
    this.endOffset = endOffset;
    this.value = value;
    ListSequence.fromList(this.nodes).addElement(this);
  }

  protected ParseTreeNode(NodeType nodeType, List<ParseTreeNode> nodes, String text) {
    this(nodeType, nodes, -1, -1, text);
    this.value = text;
  }

  /**
   * Nodes built by index get offsets of -1. Only a positive index inserts at that position; zero
   * or a negative index appends to the end.
   */
  protected ParseTreeNode(NodeType type, List<ParseTreeNode> nodes, int index, String value) {
    this.type = type;
    this.nodes = nodes;
    this.startOffset = -1;
    this.endOffset = -1;
    this.value = value;
    if (index > 0) {
      ListSequence.fromList(this.nodes).insertElement(index, this);
    } else {
      ListSequence.fromList(this.nodes).addElement(this);
    }
  }

  public NodeType getType() {
    return type;
  }

  public int getStartPosition() {
    return startOffset;
  }

  public int getEndPosition() {
    return endOffset;
  }

  public void append(StringBuilder stringBuilder) {
    stringBuilder.append(value);
  }

  public void unlink() {
    ListSequence.fromList(nodes).removeElement(this);
  }

  public int getIndex() {
    return ListSequence.fromList(nodes).indexOf(this);
  }

  public boolean isSpaceRequired() {
    return type != NodeType.COMMA;
  }
}
