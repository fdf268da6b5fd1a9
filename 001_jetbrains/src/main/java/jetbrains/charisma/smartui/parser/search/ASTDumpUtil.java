/*
 * Renders a parser AST as indented text. dump walks the tree iteratively and adds extra detail for
 * category heads and values. getTreePresentation recurses and writes only each node's own string,
 * indented by tabs.
 */
package jetbrains.charisma.smartui.parser.search;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.context.ASTNode;
import jetbrains.mps.parser.runtime.context.ASTType;

public class ASTDumpUtil {
  public static void dump(Appendable out, ASTNode node) throws IOException {
    // Parallel stacks: each pending node is paired with the indent string it will be printed with,
    // and the two are popped together.
    List<ASTNode> stack = ListSequence.fromList(new ArrayList<ASTNode>());
    List<String> offsetStack = ListSequence.fromList(new ArrayList<String>());
    ListSequence.fromList(stack).addElement(node);
    ListSequence.fromList(offsetStack).addElement("");
    while (ListSequence.fromList(stack).isNotEmpty()) {
      ASTNode cur = ListSequence.fromList(stack).removeLastElement();
      String offset = ListSequence.fromList(offsetStack).removeLastElement();
      String asString = String.valueOf(cur);
      ASTNode curNode = cur;
      // Category heads also print their field alias, and values print their identifier plus the
      // badIdentifier field.
      if (curNode.hasType(SearchRequestParser.CATEGORY_HEAD)) {
        SearchRequestParser.CategoryHeadASTNode categoryHead = (SearchRequestParser.CategoryHeadASTNode) curNode;
        asString = asString + " " + categoryHead.fieldAlias;
      } else if (curNode.hasType(ValueParser.VALUE)) {
        ValueParser.ValueASTNode value = (ValueParser.ValueASTNode) curNode;
        asString = asString + " " + value.identifier + " bad: " + value.badIdentifier;
      }
      out.append(offset).append(asString).append('\n');
      offset += "  ";
      // Children are pushed in reverse so they pop in their original order. Each child gets the
      // parent's indent plus two spaces, so a grandchild of the root is printed after four spaces.
      for (ASTNode child : ListSequence.fromList(ListSequence.fromListWithValues(new ArrayList<ASTNode>(), cur.children(new ASTType[0]))).reversedList()) {
        ListSequence.fromList(stack).addElement(child);
        ListSequence.fromList(offsetStack).addElement(offset);
      }
    }
  }

  public static String getTreePresentation(ASTNode node) {
    return append(node, new StringBuilder(), 0).toString();
  }

  /**
   * Pre-order depth first: a node at depth 2 is printed after two tabs, and its children follow at
   * depth 3.
   */
  private static StringBuilder append(ASTNode node, StringBuilder sb, int tab) {
    for (int i = 0; i < tab; i++) {
      sb.append("\t");
    }
    sb.append(node).append("\n");
    for (ASTNode child : Sequence.fromIterable(node.children(new ASTType[0]))) {
      append(child, sb, tab + 1);
    }
    return sb;
  }
}
