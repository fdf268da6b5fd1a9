/*
 * Reads query strings back out of parsed search trees built by TextParser and the
 * categorized-search grammar. Each method takes the first child of a term node and branches on its
 * type tag. Quoted text yields its words wrapped in double quotes and free text yields its
 * queryWord. Negative text yields its inner phrase only through getQuery, and categorized terms
 * yield the text values of matching fields. All methods are static and keep no state between
 * calls.
 */
package jetbrains.charisma.smartui.parser.search;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.parser.filterCreator.IFieldValue;
import jetbrains.charisma.smartui.parser.filterCreator.TextSearchFieldValue;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.context.ASTNode;
import jetbrains.mps.parser.runtime.context.ASTType;

public class TextSearchAnalyzer {
  public TextSearchAnalyzer() {
  }

  /**
   * Collects one string per quoted or free-text term, plus any text-field values of categorized
   * terms, in term order; a null node gives an empty list. A non-null field limits categorized
   * values to that field, while null takes values from all fields.
   */
  public static Iterable<String> getTextSearch(ASTNode node, final BaseField field) {
    final List<String> queryWords = ListSequence.fromList(new ArrayList<String>());
    if (node != null) {
      final Iterable<ASTNode> childNodes = ASTUtil.getTermItems(node);
      Sequence.fromIterable(childNodes).visitAll(new IVisitor<ASTNode>() {
        public void visit(ASTNode cn) {
          addQueryWords(cn, field, queryWords);
        }
      });
    }
    return queryWords;
  }

  /**
   * Dispatches on the node's first child; a child of any type other than the three text types
   * gives null.
   */
  public static String getQuery(ASTNode node) {
    return getQueryForText((ASTNode) Sequence.fromIterable(node.children(new ASTType[0])).first());
  }

  /**
   * Quoted and free text count as positive and negative text does not; any other first child
   * throws UnsupportedOperationException.
   */
  public static boolean isPositiveText(ASTNode node) {
    ASTNode child = (ASTNode) Sequence.fromIterable(node.children(new ASTType[0])).first();
    if (child.hasType(TextParser.QUOTED_TEXT)) {
      TextParser.QuotedTextASTNode term = (TextParser.QuotedTextASTNode) child;
      return true;
    }
    if (child.hasType(TextParser.NEGATIVE_TEXT)) {
      ASTNode term = child;
      return false;
    }
    if (child.hasType(TextParser.TEXT)) {
      TextParser.TextASTNode textNode = (TextParser.TextASTNode) child;
      return true;
    }
    ASTNode unknownNode = child;
    throw new UnsupportedOperationException("Can't say if node " + unknownNode + " is positive text");
  }

  private static String getQueryForText(ASTNode n) {
    if (n.hasType(TextParser.QUOTED_TEXT)) {
      TextParser.QuotedTextASTNode term = (TextParser.QuotedTextASTNode) n;
      // Rebuilds the quotes around the stored phrase, so a queryWord of foo bar returns "foo bar".
      return '"' + term.queryWord + '"';
    }
    if (n.hasType(TextParser.NEGATIVE_TEXT)) {
      ASTNode term = n;
      // Recurses into the quotedText child, so the leading dash is dropped from the result.
      return getQueryForText((ASTNode) Sequence.fromIterable(ASTNode.getChildren(term, "quotedText")).first());
    }
    if (n.hasType(TextParser.TEXT)) {
      TextParser.TextASTNode textNode = (TextParser.TextASTNode) n;
      return textNode.queryWord;
    }
    ASTNode unknownNode = n;
    return null;
  }

  /**
   * Negative text matches no branch and adds nothing, so excluded phrases never reach the word
   * list.
   */
  private static void addQueryWords(ASTNode cn, BaseField field, List<String> queryWords) {
    ASTNode child = (ASTNode) Sequence.fromIterable(cn.children(new ASTType[0])).first();
    if (child.hasType(TextParser.QUOTED_TEXT)) {
      TextParser.QuotedTextASTNode qt = (TextParser.QuotedTextASTNode) child;
      ListSequence.fromList(queryWords).addElement('"' + qt.queryWord + '"');
    } else if (child.hasType(TextParser.TEXT)) {
      TextParser.TextASTNode textNode = (TextParser.TextASTNode) child;
      ListSequence.fromList(queryWords).addElement(textNode.queryWord);
    } else if (child.hasType(SearchRequestParser.CATEGORIZED)) {
      ASTNode term = child;
      ASTNode valueEnd = (ASTNode) Sequence.fromIterable(ASTNode.getChildren(term, "valueEnd")).first();
      // Visits the leftValue children found under both the head and tail children of valueEnd.
      for (CategoryParser.CategoryFieldASTNode leftValue : ASTNode.<CategoryParser.CategoryFieldASTNode>getChildren(Sequence.fromIterable(ASTNode.getChildren(valueEnd, "head")).concat(Sequence.fromIterable(ASTNode.getChildren(valueEnd, "tail"))), "leftValue")) {
        if (field != null && !(objectsEqual(field, leftValue.field))) {
          continue;
        }
        for (IFieldValue value : ListSequence.fromList(leftValue.fieldValues)) {
          // Only TextSearchFieldValue entries are added; other kinds of field value are skipped.
          if (value instanceof TextSearchFieldValue) {
            TextSearchFieldValue creator = (TextSearchFieldValue) value;
            ListSequence.fromList(queryWords).addElement(creator.getFieldValue());
          }
        }
      }
    }
  }

  /**
   * Null-safe equality: two nulls are equal, and a null first argument never equals a non-null
   * second one.
   */
  private static boolean objectsEqual(Object obj1, Object obj2) {
    return (obj1 != null) ? obj1.equals(obj2) : obj1 == obj2;
  }
}
