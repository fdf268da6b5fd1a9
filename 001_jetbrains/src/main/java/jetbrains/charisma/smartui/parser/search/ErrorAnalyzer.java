/*
 * Gathers the parse errors recorded on a parsed search tree. getParseErrors scans descendants of
 * four node kinds (alone values, category fields, sort pairs and has-field nodes), asParseError
 * reads the error each kind stores, and the nodes without one are filtered out.
 */
package jetbrains.charisma.smartui.parser.search;

import jetbrains.charisma.smartui.parser.searchRequest.ParseError;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.context.ASTNode;
import jetbrains.mps.parser.runtime.context.ASTType;

public class ErrorAnalyzer {
  /**
   * Returns null, not an empty sequence, for a null node; otherwise a lazy sequence evaluated when
   * iterated.
   */
  public static Iterable<ParseError> getParseErrors(ASTNode node) {
    Iterable<ParseError> parseErrors = null;
    if (node != null) {
      parseErrors = Sequence.fromIterable(node.descendants(new ASTType[]{SearchRequestParser.ALONE_VALUE, CategoryParser.CATEGORY_FIELD, PredefinedParser.SORT_PAIR, PredefinedParser.HAS_FIELD})).select(new ISelector<ASTNode, ParseError>() {
        public ParseError select(ASTNode it) {
          return asParseError(it);
        }
      }).where(new IWhereFilter<ParseError>() {
        public boolean accept(ParseError it) {
          return it != null;
        }
      });
    }
    return parseErrors;
  }

  /**
   * Returns the error field of the matching node kind, which may be null; any other node kind
   * gives null, and both are dropped by the caller's filter.
   */
  private static ParseError asParseError(ASTNode node) {
    ASTNode current = node;
    if (current.hasType(SearchRequestParser.ALONE_VALUE)) {
      SearchRequestParser.AloneValueASTNode aloneValue = (SearchRequestParser.AloneValueASTNode) current;
      return aloneValue.error;
    } else if (current.hasType(CategoryParser.CATEGORY_FIELD)) {
      CategoryParser.CategoryFieldASTNode categoryField = (CategoryParser.CategoryFieldASTNode) current;
      return categoryField.error;
    } else if (current.hasType(PredefinedParser.SORT_PAIR)) {
      PredefinedParser.SortPairASTNode predefinedPair = (PredefinedParser.SortPairASTNode) current;
      return predefinedPair.error;
    } else if (current.hasType(PredefinedParser.HAS_FIELD)) {
      PredefinedParser.HasFieldASTNode hasField = (PredefinedParser.HasFieldASTNode) current;
      return hasField.error;
    }
    ASTNode any = current;
    return null;
  }
}
