/*
 * Issue search over two query syntaxes, chosen per instance by a flag: the new syntax is delegated
 * to Parser, while the old one runs the keyword parser from AbstractSearchRequest and builds
 * filters from it. getIssues evaluates a ParseResult, applies user permissions and sorts the
 * result. getSuggestions and getRanges serve completion and highlighting, and convert and
 * getDidYouMean translate old-syntax text into new-syntax request trees. getInstance keeps one
 * lazily created instance per syntax.
 */
package jetbrains.charisma.smartui.parser.searchRequest;

import jetbrains.exodus.core.dataStructures.ObjectCache;
import jetbrains.exodus.entitystore.Entity;

import java.util.List;
import java.util.Map;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartui.filter.IssuePropertiesFilter;
import jetbrains.charisma.smartui.filter.OrIssueFilter;
import jetbrains.charisma.smartui.filter.PairIssueFilter;
import jetbrains.charisma.smartui.filter.SortIssueFilter;
import jetbrains.charisma.smartui.filter.TextSearchFilter;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.KeyWordBundle;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.parser.OrExpressionParser;
import jetbrains.charisma.smartui.parser.parseTreeNode.NodeType;
import jetbrains.charisma.smartui.parser.parseTreeNode.ParseTreeNode;
import jetbrains.charisma.smartui.parser.parseTreeNode.TextNode;
import jetbrains.charisma.smartui.parser.search.CanReadIssuePredicate;
import jetbrains.charisma.smartui.parser.search.MatchContextPredicate;
import jetbrains.charisma.smartui.parser.search.Parser;
import jetbrains.charisma.smartui.parser.search.SearchRequestNode;
import jetbrains.charisma.smartui.parser.search.SyntheticNode;
import jetbrains.charisma.smartui.parser.search.TextSearchNode;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.smartui.persistent.PropertyImpl;
import jetbrains.charisma.smartui.suggest.Suggestion;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.base.StyleRange;
import jetbrains.mps.parser.runtime.base.SuggestItem;
import jetbrains.mps.parser.runtime.lexer.Word;
import jetbrains.mps.parser.runtime.prefixTree.AndPredicate;
import jetbrains.mps.parser.runtime.prefixTree.IPredicate;
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterable;
import jetbrains.mps.webr.htmlComponent.bl.Range;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public class IssueSearchRequest extends AbstractSearchRequest<Entity> {
  private static IssueSearchRequest oldSyntaxInstance = null;
  private static IssueSearchRequest newSyntaxInstance = null;

  /**
   * True routes parse, getSuggestions and getRanges to Parser; false uses the keyword-bundle
   * parser.
   */
  private boolean newSyntax;

  private ObjectCache<String, SearchRequestNode> parsedQueriesCache = new ObjectCache<String, SearchRequestNode>();

  protected IssueSearchRequest(boolean newSyntax) {
    this.newSyntax = newSyntax;
  }

  /**
   * Builds a context that holds only the project, parses, then evaluates with group-only
   * permissions through the five-argument overload.
   */
  public Iterable<Entity> getIssues(String query, Entity project, Entity currentUser, boolean securedSearch, boolean sortIssues) {
    Context context = new Context();
    context.setProject(project);

    ParseResult parseResult = parse(query, context);
    return getIssues(parseResult, context, currentUser, securedSearch, sortIssues);
  }



  /**
   * With securedSearch, the results pass through the current user's permission filtering:
   * applyPermissions when onlyGroupPermissions is set, applyBasePermissions otherwise. With
   * sortIssues, a query that has no sort terms is ordered by the updated field with a null
   * direction, which PropertyImpl.sortDirected receives as it is.
   */
  public Iterable<Entity> getIssues(ParseResult parseResult, final Context context, Entity currentUser, boolean securedSearch, boolean sortIssues, boolean onlyGroupPermissions) {
    Iterable<Entity> issues = parseResult.getIssues(context, currentUser);
    if (securedSearch) {
      if (onlyGroupPermissions) {
        issues = ((UserImpl) DnqUtils.getPersistentClassInstance(currentUser, "User")).applyPermissions(issues, currentUser);
      } else {
        issues = ((UserImpl) DnqUtils.getPersistentClassInstance(currentUser, "User")).applyBasePermissions(issues, currentUser);
      }
    }

    if (sortIssues) {
      Iterable<Tuples._2<BaseField, Boolean>> sortProps = parseResult.getSortProperties();

      if (Sequence.fromIterable(sortProps).isEmpty()) {
        sortProps = Sequence.<Tuples._2<BaseField, Boolean>>singleton(MultiTuple.<BaseField,Boolean>from(PredefinedField.UPDATED, null));
      }
      issues = PropertyImpl.sortDirected(issues, sortProps);
    }
    return issues;
  }

  public Iterable<Entity> getIssues(ParseResult parseResult, final Context context, Entity currentUser, boolean securedSearch, boolean sortIssues) {
    return getIssues(parseResult, context, currentUser, securedSearch, sortIssues, true);
  }

  /**
   * The new syntax passes Suggestion.OPTIONS_LIMIT instead of max. The old syntax completes only
   * the text before the caret. StringUtils.substring clamps a caret past the end to the query
   * length, so query "state: op" with caret 20 keeps the whole string.
   */
  public Iterable<SuggestItem> getSuggestions(String query, int caretPosition, Context context, int max) {
    if (newSyntax) {
      return Parser.suggest(query, context, caretPosition, Suggestion.OPTIONS_LIMIT);
    }

    String text = StringUtils.substring(query, 0, caretPosition);

    List<Suggestion> list = getSuggestions((KeyWordBundle) ServiceLocator.getBean("keyWordBundle"), text, max, createSearchPredicate(context));

    // Suggestion is used directly as a SuggestItem, so the selector only widens the element type.
    return ListSequence.fromList(list).select(new ISelector<Suggestion, SuggestItem>() {
      public SuggestItem select(Suggestion it) {
        return it;
      }
    });
  }


  public Iterable<StyleRange> getRanges(String query, Context context) {
    if (newSyntax) {
      return Parser.getStyleRanges(query, context);
    }

    // Each keyword range becomes a StyleRange whose length is end minus start and whose style is
    // "type" plus the suggestion type. For example, start 5, end 9 and type 2 give offset 5,
    // length 4 and style "type2".
    return ListSequence.fromList(findAllKeywords((KeyWordBundle) ServiceLocator.getBean("keyWordBundle"), query, createSearchPredicate(context)))
            .select(new ISelector<Range, StyleRange>() {
              public StyleRange select(Range it) {
                return new StyleRange(it.getStart(), it.getEnd() - it.getStart(), "type" + it.getType(), "");
              }
            });
  }

  public ParseResult parse(String query, Context context) {
    return parse(query, context, ((KeyWordBundle) ServiceLocator.getBean("keyWordBundle")));
  }

  public ParseResult parse(String query, Context context, KeyWordBundle keyWordBundle) {
    if (newSyntax) {
      return Parser.parse(query, context);
    }

    // For the old syntax, the result wraps the query text and the SortIssueFilter tree built by
    // the private parse.
    return new ParseResultImpl(query, parse(keyWordBundle, query, createSearchPredicate(context)));
  }

  /**
   * Builds the old-syntax filter tree: a SortIssueFilter wrapping an OrIssueFilter that gets one
   * PairIssueFilter per OR item. The sort filter's node list is passed to every item's parser, so
   * all parse-tree nodes end up in that single list. The sort filter also collects the sort
   * keywords and errors from all items.
   */
  private SortIssueFilter parse(KeyWordBundle keyWordBundle, String query, IPredicate predicate) {
    final OrExpressionParser parser = new OrExpressionParser();
    parser.parse(query);

    OrIssueFilter orOperationFilter = new OrIssueFilter();
    SortIssueFilter sortFilter = new SortIssueFilter(orOperationFilter);
    List<Integer> orWordIndeces = parser.getOrWordIndeces();
    List<jetbrains.charisma.smartui.parser.Range> itemRanges = parser.getItemRanges();
    List<ParseTreeNode> nodes = sortFilter.getNodes();
    for (int i = 0; i < ListSequence.fromList(itemRanges).count(); i++) {
      jetbrains.charisma.smartui.parser.Range itemRange = new jetbrains.charisma.smartui.parser.Range().assignFrom((Tuples._2) ListSequence.fromList(itemRanges).getElement(i));
      PairIssueFilter localResult = createFilter(nodes, parser.getWords(), itemRange.first(), itemRange.last(), keyWordBundle, predicate, sortFilter);

      // Every item but the last is followed by an OR word, and entry i of orWordIndeces gives its
      // word position. For "a or b or c", items 0 and 1 get OR nodes built from entries 0 and 1,
      // and item 2 gets none.
      if (i < ListSequence.fromList(itemRanges).count() - 1) {
        Word orWord = ListSequence.fromList(parser.getWords()).getElement(ListSequence.fromList(orWordIndeces).getElement(i));
        TextNode orNode = new TextNode(NodeType.OR, orWord.getWord(), nodes, orWord.getStartOffset(), orWord.getEndOffset());
        localResult.setNextOrNode(orNode);
      }

      orOperationFilter.addOperand(localResult);
    }

    return sortFilter;
  }

  /**
   * Fresh text and properties filters are made for each item, while nodes and sortFilter are
   * shared across items. The listener fills the filters during parseTokens inside the bundle read,
   * and the pair is returned after the read.
   */
  private PairIssueFilter createFilter(final List<ParseTreeNode> nodes, final List<Word> words, final int first, final int last, KeyWordBundle keyWordBundle, final IPredicate predicate, final SortIssueFilter sortFilter) {
    final TextSearchFilter textSearchFilter = new TextSearchFilter();
    final IssuePropertiesFilter propertiesFilter = new IssuePropertiesFilter();

    keyWordBundle.read(new _FunctionTypes._return_P1_E0<String, Map<String, PrefixIterable>>() {
      public String invoke(Map<String, PrefixIterable> tree) {
        SearchRequestParser searchRequestParser = new SearchRequestParser(tree, nodes, words, first, last, predicate, new IssueFilterCreatorWordsChainListener(textSearchFilter, propertiesFilter, sortFilter));
        searchRequestParser.parseTokens();

        return null;
      }
    });

    return new PairIssueFilter(textSearchFilter, propertiesFilter);
  }

  @Override
  protected <T> IPredicate<T> createSearchPredicate(Context context) {
    // A prefix-tree match must both fit the context and pass CanReadIssuePredicate.
    return new AndPredicate(new MatchContextPredicate(context), CanReadIssuePredicate.get());
  }

  /**
   * Parses with the old syntax for the given project and converts the resulting filter tree into a
   * new-syntax request node.
   */
  public SearchRequestNode convert(String query, Entity project, KeyWordBundle keyWordBundle) {
    Context context = new Context();
    context.setProject(project);

    SortIssueFilter sortIssueFilter = parse(keyWordBundle, query, createSearchPredicate(context));
    SearchRequestNode searchRequestNode = SearchRequestNode.convert(sortIssueFilter, keyWordBundle);

    return searchRequestNode;
  }

  public SearchRequestNode convert(String query, Entity project) {
    return convert(query, project, (KeyWordBundle) ServiceLocator.getBean("keyWordBundle"));
  }

  /**
   * Suggests a rewritten query by parsing it with the new syntax, then re-reading each non-phrase
   * text term as an old-syntax query. A term that parses without errors and converts to a
   * different, non-empty new-syntax string (compared ignoring case) has its children replaced by a
   * synthetic node holding that string. Returns null when no term changed; otherwise it parses the
   * rebuilt query again with the new syntax and returns that.
   */
  public ParseResult getDidYouMean(String query, Entity project) {
    Context context = new Context();
    context.setProject(project);

    // The new-syntax instance is used here whatever this instance's flag, because the result is
    // walked as a SearchRequestNode tree.
    SearchRequestNode searchRequestNode = (SearchRequestNode) getInstance(true).parse(query, context);
    boolean anyChanges = false;
    // Terms whose isPhrase is true are left untouched.
    final List<TextSearchNode> textNodes = Sequence.fromIterable(searchRequestNode.getDescendants(TextSearchNode.class)).where(new IWhereFilter<TextSearchNode>() {
      public boolean accept(TextSearchNode it) {
        return !it.isPhrase();
      }
    }).toListSequence();
    for (TextSearchNode textSearchNode : ListSequence.fromList(textNodes)) {
      String oldQ = textSearchNode.getQuery();
      SortIssueFilter sortIssueFilter = parse((KeyWordBundle) ServiceLocator.getBean("keyWordBundle"), oldQ, createSearchPredicate(context));
      if (ListSequence.fromList(sortIssueFilter.getParseErrors()).isEmpty()) {
        SearchRequestNode subRequest = SearchRequestNode.convert(sortIssueFilter, (KeyWordBundle) ServiceLocator.getBean("keyWordBundle"));
        String newQ = subRequest.build();

        // Comparing lower-cased strings keeps a mere change of case from counting as a rewrite.
        if (StringUtils.isNotEmpty(newQ) && !(ObjectUtils.equals(newQ.toLowerCase(), oldQ.toLowerCase()))) {
          textSearchNode.clearChildren();
          SyntheticNode syntheticNode = new SyntheticNode();
          syntheticNode.setText(newQ);
          textSearchNode.addChild(syntheticNode);
          anyChanges = true;
        }
      }
    }


    return anyChanges ? getInstance(true).parse(searchRequestNode.build(), context) : null;
  }

  public static IssueSearchRequest getInstance() {
    return getInstance(true);
  }

  /**
   * Each instance is created on first request and then reused; getInstance() with no argument
   * returns the new-syntax one.
   */
  public static IssueSearchRequest getInstance(boolean newSyntax) {
    if (!newSyntax) {
      if (oldSyntaxInstance == null) {
        oldSyntaxInstance = new IssueSearchRequest(newSyntax);
      }
      return oldSyntaxInstance;
    }

    if (newSyntaxInstance == null) {
      newSyntaxInstance = new IssueSearchRequest(newSyntax);
    }
    return newSyntaxInstance;
  }
}
