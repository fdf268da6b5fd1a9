/*
 * Runs the old-syntax keyword parser over a query split into OR items, either to offer completions
 * for the last item or to report parse events to a listener for every item. Both paths first split
 * the query with OrExpressionParser. Then, for each item they handle, they open a keyword-bundle
 * read whose callback receives the prefix-tree map and runs a SearchRequestParser bounded to that
 * item's range. Subclasses supply the predicate that limits which prefix-tree entries may match.
 */
package jetbrains.charisma.smartui.parser.searchRequest;

import jetbrains.exodus.entitystore.Entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jetbrains.charisma.smartui.keyword.KeyWordBundle;
import jetbrains.charisma.smartui.parser.OrExpressionParser;
import jetbrains.charisma.smartui.parser.Range;
import jetbrains.charisma.smartui.parser.parseTreeNode.ParseTreeNode;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.smartui.suggest.Suggestion;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.backports.LinkedList;
import jetbrains.mps.parser.runtime.prefixTree.IPredicate;
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterable;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractSearchRequest<T extends Entity> implements Serializable {
  protected AbstractSearchRequest() {
  }

  /**
   * Completion looks only at the last OR item, because that is where the typed text ends. The
   * parser gets a null listener and fills the suggestions list with at most max entries. A query
   * that yields no items returns the empty list straight away.
   */
  public List<Suggestion> getSuggestions(final KeyWordBundle keyWordBundle, final String query, final int max, final IPredicate predicate) {
    final OrExpressionParser parser = new OrExpressionParser();
    parser.parse(query);

    final List<Suggestion> suggestions = ListSequence.fromList(new ArrayList<Suggestion>());
    if (!(ListSequence.fromList(parser.getItemRanges()).isNotEmpty())) {
      return suggestions;
    }

    // The last item is copied from its tuple into a Range, so first() and last() give that item's
    // bounds.
    final Range lastItemRange = new Range().assignFrom((Tuples._2) ListSequence.fromList(parser.getItemRanges()).last());

    final List<ParseTreeNode> nodes = ListSequence.fromList(new LinkedList<ParseTreeNode>());

    keyWordBundle.read(new _FunctionTypes._return_P1_E0<String, Map<String, PrefixIterable>>() {
      public String invoke(Map<String, PrefixIterable> prefixGarden) {
        final SearchRequestParser searchRequestParser = new SearchRequestParser(prefixGarden, nodes, parser.getWords(), lastItemRange.first(), lastItemRange.last(), predicate, null);
        searchRequestParser.parseTokens();
        searchRequestParser.collectSuggestions(suggestions, max);

        return null;
      }
    });

    // After parsing, every suggestion that has no suffix yet is given a trailing space.
    ListSequence.fromList(suggestions).visitAll(new IVisitor<Suggestion>() {
      public void visit(Suggestion suggestion) {
        AbstractSearchRequest.this.proposeSpace(suggestion);
      }
    });
    return suggestions;
  }

  /**
   * When the suffix is empty, sets it to a space and moves the caret past prefix, option and
   * space. For completion start 4, an empty prefix and option "Open", the caret lands at 4 + 0 + 4
   * + 1 = 9. A suggestion that already has a suffix is left unchanged.
   */
  private void proposeSpace(Suggestion suggestion) {
    if (!(StringUtils.isEmpty(suggestion.getSuffix()))) {
      return;
    }
    suggestion.setSuffix(" ");

    int prefixLength = StringUtils.isNotEmpty(suggestion.getPrefix()) ? suggestion.getPrefix().length() : 0;
    int suffixLength = StringUtils.isNotEmpty(suggestion.getSuffix()) ? suggestion.getSuffix().length() : 0;
    suggestion.setCaretPosition(suggestion.getCompletionStart() + prefixLength + suggestion.getOption().length() + suffixLength);
  }

  /**
   * Returns the collector's list, which is null when the parser reported no keyword, category,
   * sort value or error.
   */
  public List<jetbrains.mps.webr.htmlComponent.bl.Range> findAllKeywords(KeyWordBundle keyWordBundle, String query, IPredicate prefixTreePredicate) {
    KeywordsCollector keywordsCollector = new KeywordsCollector();
    parseSearchRequest(keyWordBundle, query, keywordsCollector, prefixTreePredicate);
    return keywordsCollector.getFoundKeywords();
  }

  public void parseSearchRequest(final KeyWordBundle keyWordBundle, String query, final SearchRequestParserListener listener, final IPredicate predicate) {
    final OrExpressionParser orExpressionParser = new OrExpressionParser();
    orExpressionParser.parse(query);
    // One node list is shared by every item's parser, so nodes from all OR items accumulate in it.
    final List<ParseTreeNode> nodes = ListSequence.fromList(new LinkedList<ParseTreeNode>());

    for (final Range itemRange : ListSequence.fromList(orExpressionParser.getItemRanges())) {
      keyWordBundle.read(new _FunctionTypes._return_P1_E0<String, Map<String, PrefixIterable>>() {
        public String invoke(Map<String, PrefixIterable> prefixTree) {
          SearchRequestParser searchRequestParser = new SearchRequestParser(prefixTree, nodes, orExpressionParser.getWords(), itemRange.first(), itemRange.last(), predicate, listener);
          searchRequestParser.parseTokens();
          return null;
        }
      });
    }
  }

  protected abstract <T2> IPredicate<T2> createSearchPredicate(Context context);
}
