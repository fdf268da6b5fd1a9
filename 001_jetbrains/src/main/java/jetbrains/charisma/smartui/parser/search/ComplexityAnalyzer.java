/*
 * Decides whether a parsed search request is complex by walking from the request node down through
 * its terms and their items. At the request and term levels, no children means simple, two or more
 * means complex, and exactly one child defers to that child. A term item is judged by the type of
 * its first child, and any node type not matched at a level counts as simple.
 */
package jetbrains.charisma.smartui.parser.search;

import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.context.ASTNode;
import jetbrains.mps.parser.runtime.context.ASTType;

public class ComplexityAnalyzer {
  public static boolean isComplexRequest(ASTNode node) {
    return isComplexNode(node);
  }

  private static <T extends ASTNode> boolean isComplexSequence(Iterable<T> nodes) {
    // Counts the sequence and then iterates it again for first(), so the iterable must be readable
    // more than once.
    switch (Sequence.fromIterable(nodes).count()) {
      case 0:
        return false;

      case 1:
        return isComplexNode((ASTNode) Sequence.fromIterable(nodes).first());

      default:
        return true;
    }
  }

  /**
   * Example: a request with one term holding one item whose first child is a POSITIVE_ALONE_VALUE
   * is simple; the same item with a TEXT child is complex; two terms are complex without either
   * being inspected.
   */
  private static boolean isComplexNode(ASTNode node) {
    ASTNode calculatedNode = node;

    if (calculatedNode.hasType(SearchRequestParser.SEARCH_REQUEST)) {
      ASTNode searchRequest = calculatedNode;
      return isComplexSequence(ASTUtil.getTerms(searchRequest));
    }

    if (calculatedNode.hasType(SearchRequestParser.TERM)) {
      ASTNode term = calculatedNode;
      return isComplexSequence(ASTNode.getChildren(term, "item"));
    }

    if (calculatedNode.hasType(SearchRequestParser.TERM_ITEM)) {
      ASTNode termItem = calculatedNode;
      return isComplexTermItem(termItem);
    }

    ASTNode any = calculatedNode;
    return false;
  }

  /**
   * Only positive or negative alone values and unmatched types are simple; quoted text, negative
   * text, categorized, issue and plain text children make the item complex. The first child is
   * taken with no type filter.
   */
  private static boolean isComplexTermItem(ASTNode termItem) {
    ASTNode firstChild = (ASTNode) Sequence.fromIterable(termItem.children(new ASTType[0])).first();
    ASTNode calculatedFC = firstChild;

    if (calculatedFC.hasType(TextParser.QUOTED_TEXT)) {
      TextParser.QuotedTextASTNode quotedText = (TextParser.QuotedTextASTNode) calculatedFC;
      return true;
    }

    if (calculatedFC.hasType(TextParser.NEGATIVE_TEXT)) {
      ASTNode negativeText = calculatedFC;
      return true;
    }

    if (calculatedFC.hasType(SearchRequestParser.POSITIVE_ALONE_VALUE)) {
      ASTNode positiveAloneValue = calculatedFC;
      return false;
    }

    if (calculatedFC.hasType(SearchRequestParser.NEGATIVE_ALONE_VALUE)) {
      ASTNode negativeAloneValue = calculatedFC;
      return false;
    }

    if (calculatedFC.hasType(SearchRequestParser.CATEGORIZED)) {
      ASTNode categorized = calculatedFC;
      return true;
    }

    if (calculatedFC.hasType(SearchRequestParser.ISSUE)) {
      SearchRequestParser.IssueASTNode issue = (SearchRequestParser.IssueASTNode) calculatedFC;
      return true;
    }

    if (calculatedFC.hasType(TextParser.TEXT)) {
      TextParser.TextASTNode text = (TextParser.TextASTNode) calculatedFC;
      return true;
    }

    ASTNode other = calculatedFC;
    return false;
  }
}
