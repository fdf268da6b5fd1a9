/*
 * Kinds of parse tree node; COMMA is the only kind for which isSpaceRequired is false.
 */
package jetbrains.charisma.smartui.parser.parseTreeNode;

public enum NodeType {
  FIELD, FIELD_VALUE, OR, TEXT, COMMA, TEXT_SEARCH_MODIFIER
}
