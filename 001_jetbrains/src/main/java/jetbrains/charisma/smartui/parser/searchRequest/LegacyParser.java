/*
 * Turns a search query into completion suggestions, highlighting ranges or a sorted issue filter.
 * Each entry point first splits the query with OrExpressionParser into word ranges separated by OR
 * words. It then runs a SearchRequestParser over one or more of those ranges while holding the
 * keyword prefix trees through keyWordBundle.read. What differs is the listener: none for
 * suggestions, a KeywordsCollector for ranges, or a filter-building listener per range. The
 * keyword bundle must be set before any parsing method is called. Context-taking methods turn the
 * Context into an AND predicate before parsing.
 */
package jetbrains.charisma.smartui.parser.searchRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import jetbrains.charisma.smartui.filter.IssueFieldsFilter;
import jetbrains.charisma.smartui.filter.OrIssueFilter;
import jetbrains.charisma.smartui.filter.PairIssueFilter;
import jetbrains.charisma.smartui.filter.SortIssueFilter;
import jetbrains.charisma.smartui.filter.TextSearchFilter;
import jetbrains.charisma.smartui.keyword.PrefixTrees;
import jetbrains.charisma.smartui.parser.OrExpressionParser;
import jetbrains.charisma.smartui.parser.parseTreeNode.NodeType;
import jetbrains.charisma.smartui.parser.parseTreeNode.ParseTreeNode;
import jetbrains.charisma.smartui.parser.parseTreeNode.TextNode;
import jetbrains.charisma.smartui.parser.search.CanReadIssuePredicate;
import jetbrains.charisma.smartui.parser.search.MatchContextPredicate;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.smartui.suggest.Suggestion;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.backports.LinkedList;
import jetbrains.mps.parser.runtime.base.StyleRange;
import jetbrains.mps.parser.runtime.base.SuggestItem;
import jetbrains.mps.parser.runtime.lexer.Word;
import jetbrains.mps.parser.runtime.prefixTree.AndPredicate;
import jetbrains.mps.parser.runtime.prefixTree.IPredicate;
import jetbrains.mps.webr.htmlComponent.bl.Range;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class LegacyParser {
  /**
   * Keyword prefix trees, read only inside read callbacks; every parsing method dereferences it,
   * so it must not be null.
   */
  protected PrefixTrees keyWordBundle;

  public PrefixTrees getKeyWordBundle() {
    return keyWordBundle;
  }

  public void setKeyWordBundle(PrefixTrees keyWordBundle) {
    this.keyWordBundle = keyWordBundle;
  }

  /**
   * Cuts the query at the caret so only text before it is completed; StringUtils.substring clamps
   * a caret past the end to the query length. The Suggestion list is returned unchanged, each
   * element passed through as a SuggestItem.
   */
  public Iterable<SuggestItem> suggest(String query, int caretPosition, final Context context, int max) {
    query = StringUtils.substring(query, 0, caretPosition);
    List<Suggestion> list = suggest(query, max, createSearchPredicate(context));
    return ListSequence.fromList(list).<SuggestItem>select(new ISelector<Suggestion, SuggestItem>() {
      public SuggestItem select(Suggestion it) {
        return it;
      }
    });
  }

  public List<Suggestion> suggest(String query, final int max, final IPredicate predicate) {
    final OrExpressionParser parser = new OrExpressionParser();
    parser.parse(query);
    final List<Suggestion> suggestions = ListSequence.fromList(new ArrayList<Suggestion>());
    // Only the last item range, the part after the final OR word, is parsed, because the query was
    // already cut at the caret. A query with no item ranges yields an empty list.
    if (ListSequence.fromList(parser.getItemRanges()).isNotEmpty()) {
      final Tuples._2<Integer, Integer> lastItemRange = ListSequence.fromList(parser.getItemRanges()).last();
      final List<ParseTreeNode> nodes = ListSequence.fromList(new LinkedList<ParseTreeNode>());
      keyWordBundle.read(new _FunctionTypes._return_P1_E0<String, PrefixTrees.Data>() {
        public String invoke(PrefixTrees.Data data) {
          // The listener is null; the parser only parses the words and fills the shared list with
          // at most max suggestions.
          SearchRequestParser searchRequestParser = new SearchRequestParser(data.getPrefixGarden(), data.getFilterTrees(), nodes, parser.getWords(), lastItemRange._0(), lastItemRange._1(), predicate, null);
          searchRequestParser.parseTokens();
          searchRequestParser.collectSuggestions(suggestions, max);
          return null;
        }
      });
    }
    {
      ListSequence.fromList(suggestions).visitAll(new IVisitor<Suggestion>() {
        public void visit(Suggestion suggestion) {
          // A suggestion with no suffix gets a single space, and its caret is moved past that
          // space: caret = completionStart + prefix length + option length + 1. For example, start
          // 6, no prefix and option "Open" give caret 11.
          if (isEmpty_7ypyus_a0a0a0a0a0e0d(suggestion.getSuffix())) {
            suggestion.setSuffix(" ");
            int prefixLength = (isNotEmpty_7ypyus_a0a0b0a0a0a0a0e0d(suggestion.getPrefix()) ? suggestion.getPrefix().length() : 0);
            int suffixLength = (isNotEmpty_7ypyus_a0a0c0a0a0a0a0e0d(suggestion.getSuffix()) ? suggestion.getSuffix().length() : 0);
            suggestion.setCaretPosition(suggestion.getCompletionStart() + prefixLength + suggestion.getOption().length() + suffixLength);
          }
        }
      });
    }
    return suggestions;
  }

  public Iterable<StyleRange> getStyleRanges(String query, Context context) {
    return ListSequence.fromList(getRanges(query, createSearchPredicate(context))).<StyleRange>select(new ISelector<Range, StyleRange>() {
      public StyleRange select(Range it) {
        // Converts the start and end offsets to start and length; start 3 and end 8 give a style
        // range at 3 of length 5, styled "type" plus the range type.
        return new StyleRange(it.getStart(), it.getEnd() - it.getStart(), "type" + it.getType(), "");
      }
    });
  }

  public List<Range> getRanges(String query, IPredicate prefixTreePredicate) {
    KeywordsCollector keywordsCollector = new KeywordsCollector();
    parse(query, keywordsCollector, prefixTreePredicate);
    return keywordsCollector.getFoundKeywords();
  }

  /**
   * Unlike suggest, parses every item range in order with the same listener and one shared node
   * list, so the listener sees each OR-separated part.
   */
  public void parse(String query, final SearchRequestParserListener listener, final IPredicate predicate) {
    final OrExpressionParser orExpressionParser = new OrExpressionParser();
    orExpressionParser.parse(query);
    final List<ParseTreeNode> nodes = ListSequence.fromList(new LinkedList<ParseTreeNode>());
    for (final Tuples._2<Integer, Integer> itemRange : orExpressionParser.getItemRanges()) {
      keyWordBundle.read(new _FunctionTypes._return_P1_E0<String, PrefixTrees.Data>() {
        public String invoke(PrefixTrees.Data data) {
          SearchRequestParser parser = new SearchRequestParser(data.getPrefixGarden(), data.getFilterTrees(), nodes, orExpressionParser.getWords(), itemRange._0(), itemRange._1(), predicate, listener);
          parser.parseTokens();
          return null;
        }
      });
    }
  }

  public SortIssueFilter parse(String query, Context context) {
    return parse(query, createSearchPredicate(context));
  }

  /**
   * Builds one PairIssueFilter per item range and adds each as an operand of an OrIssueFilter
   * wrapped by the returned SortIssueFilter; parse tree nodes go into the sort filter's own node
   * list.
   */
  private SortIssueFilter parse(String query, IPredicate predicate) {
    OrExpressionParser parser = new OrExpressionParser();
    parser.parse(query);
    OrIssueFilter mainfilter = new OrIssueFilter();
    SortIssueFilter filter = new SortIssueFilter(mainfilter);
    List<Integer> orWordIndeces = parser.getOrWordIndeces();
    List<Tuples._2<Integer, Integer>> itemRanges = parser.getItemRanges();
    List<ParseTreeNode> nodes = filter.getNodes();
    for (int i = 0; i < ListSequence.fromList(itemRanges).count(); i++) {
      Tuples._2<Integer, Integer> itemRange = ListSequence.fromList(itemRanges).getElement(i);
      PairIssueFilter localResult = createFilter(nodes, parser.getWords(), itemRange._0(), itemRange._1(), keyWordBundle, predicate, filter);
      // Every range but the last is followed by an OR word, whose index is orWordIndeces entry i.
      // It becomes an OR TextNode linked to this range's filter, so three ranges yield two OR
      // nodes.
      if (i < ListSequence.fromList(itemRanges).count() - 1) {
        Word orWord = ListSequence.fromList(parser.getWords()).getElement(ListSequence.fromList(orWordIndeces).getElement(i));
        TextNode orNode = new TextNode(NodeType.OR, orWord.getWord(), nodes, orWord.getStartOffset(), orWord.getEndOffset());
        localResult.setNextOrNode(orNode);
      }
      mainfilter.addOperand(localResult);
    }
    return filter;
  }

  /**
   * Parses words first to last with a listener that is handed the text search filter, the fields
   * filter and the sort filter, then pairs the two filters as the result for this range.
   */
  private PairIssueFilter createFilter(final List<ParseTreeNode> nodes, final List<Word> words, final int first, final int last, PrefixTrees keyWordBundle, final IPredicate predicate, final SortIssueFilter sortFilter) {
    final TextSearchFilter textSearchFilter = new TextSearchFilter();
    final IssueFieldsFilter propertiesFilter = new IssueFieldsFilter();
    keyWordBundle.read(new _FunctionTypes._return_P1_E0<String, PrefixTrees.Data>() {
      public String invoke(PrefixTrees.Data data) {
        SearchRequestParser parser = new SearchRequestParser(data.getPrefixGarden(), data.getFilterTrees(), nodes, words, first, last, predicate, new IssueFilterCreatorWordsChainListener(textSearchFilter, propertiesFilter, sortFilter));
        parser.parseTokens();
        return null;
      }
    });
    return new PairIssueFilter(textSearchFilter, propertiesFilter);
  }

  private IPredicate createSearchPredicate(Context context) {
    // Combines a context-match predicate with CanReadIssuePredicate.get() under AND, so a
    // prefix-tree entry must pass both.
    return (IPredicate) new AndPredicate(new IPredicate[]{new MatchContextPredicate(context), CanReadIssuePredicate.get()});
  }

  /**
   * Looks up the shared instance as the Spring bean named "legacyParser".
   */
  public static LegacyParser getInstance() {
    return ((LegacyParser) ServiceLocator.getBean("legacyParser"));
  }

  public static boolean isEmpty_7ypyus_a0a0a0a0a0e0d(String str) {
    return str == null || str.length() == 0;
  }

  public static boolean isNotEmpty_7ypyus_a0a0b0a0a0a0a0e0d(String str) {
    return str != null && str.length() > 0;
  }

  public static boolean isNotEmpty_7ypyus_a0a0c0a0a0a0a0e0d(String str) {
    return str != null && str.length() > 0;
  }
}
