/*
 * Parses a tokenized search query and builds two trees at once: the parser's AST and a tree of
 * search nodes hung under a SearchRequestNode. ruleSearchRequest reads terms separated by "or"
 * tokens until the end of input. Each term is a run of term items, and each item is taken from the
 * first alternative in a fixed list that matches: quoted text, negative text, "#" value, "-"
 * value, "category: value", issue id, plain text or whitespace. Two fields are shared mutable
 * state across rules: searchRequestNode, the root that receives terms, and contextProjects, which
 * narrows value lookups and suggestions. A negative caret means plain parsing, while a caret of
 * zero or more means the parse serves suggestions.
 */
package jetbrains.charisma.smartui.parser.search;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.iterate.EntityIterableBase;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jetbrains.charisma.smartui.keyword.KeyWordBundle;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldNode;
import jetbrains.charisma.smartui.parser.filterCreator.IFilterField;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.base.BaseParser;
import jetbrains.mps.parser.runtime.base.SuggestItemImpl;
import jetbrains.mps.parser.runtime.context.ASTNode;
import jetbrains.mps.parser.runtime.context.ASTType;
import jetbrains.mps.parser.runtime.context.Symbol;
import jetbrains.mps.parser.runtime.lexer.Word;
import jetbrains.mps.parser.runtime.prefixTree.AndPredicate;
import jetbrains.mps.parser.runtime.prefixTree.IPredicate;
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterable;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.exodus.query.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Each rule method follows one pattern: it fires an enter event, builds concatenation, alternation
 * or repetition symbols whose accepted flag and length grow as sub-rules match, sets the resulting
 * symbol on its AST node, and fires an exit event. Positions are word indexes into the list, never
 * character offsets.
 */
public class SearchRequestParser extends BaseParser {
  /**
   * Result of one Term rule: node is the RequestTermNode holding the search nodes of a single
   * or-separated branch.
   */
  public static class TermASTNode extends ASTNode {
    public RequestTermNode node;
    public TermASTNode(ASTType type) {
      super(type);
    }
  }
  /**
   * Result of one TermItem: node is the branch built by the alternative that matched, or null when
   * only whitespace was consumed.
   */
  public static class TermItemASTNode extends ASTNode {
    public BranchNode node;
    public TermItemASTNode(ASTType type) {
      super(type);
    }
  }
  /**
   * Category keyword identifier plus its colon, both filled only when the keyword and the ":"
   * terminal have been accepted.
   */
  public static class CategoryHeadASTNode extends ASTNode {
    public IdentifierNode node;
    public PunctuationNode colon;
    public IPredicate localPredicate;
    public CategoryHeadASTNode(ASTType type) {
      super(type);
    }
  }
  /**
   * node is either a SortNode or a CategorizedFilterNode, depending on the category found in the
   * head.
   */
  public static class CategorizedASTNode extends ASTNode {
    public BaseCategoryNode node;
    public CategorizedASTNode(ASTType type) {
      super(type);
    }
  }
  /**
   * Result of "#value": node is an alone value node with positive sense, or an ErrorValueNode when
   * the value did not resolve.
   */
  public static class PositiveAloneValueASTNode extends ASTNode {
    public BranchNode node;
    public PositiveAloneValueASTNode(ASTType type) {
      super(type);
    }
  }
  /**
   * Result of "-value": node is an alone value node with negative sense, or an ErrorValueNode when
   * the value did not resolve.
   */
  public static class NegativeAloneValueASTNode extends ASTNode {
    public BranchNode node;
    public NegativeAloneValueASTNode(ASTType type) {
      super(type);
    }
  }
  /**
   * Holds the pieces copied from a ValueParser result so the "#" and "-" rules can assemble them.
   * complex selects between complex and simple node classes and feeds the error kind.
   */
  public static class AloneValueASTNode extends ASTNode {
    public PunctuationNode opNode;
    public IdentifierNode node;
    public TextNode erNode;
    public LeafNode clNode;
    public boolean complex;
    public AloneValueASTNode(ASTType type) {
      super(type);
    }
  }
  /**
   * Result of the issue rule: node is set only when the value parser resolved an issue id.
   */
  public static class IssueASTNode extends ASTNode {
    public IssueIdNode node;
    public IssueASTNode(ASTType type) {
      super(type);
    }
  }
  /**
   * Type tags for each node kind; each rule creates its AST node with the matching constant.
   */
  public static final ASTType<ASTNode> SEARCH_REQUEST = new ASTType<ASTNode>("SEARCH_REQUEST");
  public static final ASTType<TermASTNode> TERM = new ASTType<TermASTNode>("TERM");
  public static final ASTType<TermItemASTNode> TERM_ITEM = new ASTType<TermItemASTNode>("TERM_ITEM");
  public static final ASTType<CategoryHeadASTNode> CATEGORY_HEAD = new ASTType<CategoryHeadASTNode>("CATEGORY_HEAD");
  public static final ASTType<CategorizedASTNode> CATEGORIZED = new ASTType<CategorizedASTNode>("CATEGORIZED");
  public static final ASTType<PositiveAloneValueASTNode> POSITIVE_ALONE_VALUE = new ASTType<PositiveAloneValueASTNode>("POSITIVE_ALONE_VALUE");
  public static final ASTType<NegativeAloneValueASTNode> NEGATIVE_ALONE_VALUE = new ASTType<NegativeAloneValueASTNode>("NEGATIVE_ALONE_VALUE");
  public static final ASTType<AloneValueASTNode> ALONE_VALUE = new ASTType<AloneValueASTNode>("ALONE_VALUE");
  public static final ASTType<IssueASTNode> ISSUE = new ASTType<IssueASTNode>("ISSUE");
  /**
   * Sub-parsers are created once in the constructor, and the TreeSearchParser and
   * PunctuationParser instances are shared by all the others.
   */
  private final TreeSearchParser treeSearchParser;
  private final PunctuationParser punctuationParser;
  private final ValueParser valueParser;
  private final TextParser textParser;
  private final SortParser sortParser;
  private final CategoryParser categoryParser;
  /**
   * Passed only to the TreeSearchParser at construction.
   */
  private Map<String, PrefixIterable> prefixGarden;
  /**
   * Base predicate for value and text lookups. Rules either pass it as is or combine it with the
   * project restriction through createLocalPredicate.
   */
  private IPredicate valuePredicate;
  /**
   * Root that receives the term and "or" nodes in source order. It is replaced by reuse.
   */
  private SearchRequestNode searchRequestNode;
  /**
   * Projects that narrow lookups. They start as the context project, or an empty set, grow as
   * project filters are parsed, and are reset at each "or" and on reuse.
   */
  private Iterable<Entity> contextProjects;
  private Context context;
  /**
   * Gives each category keyword suggestion the suffix ": ", so accepting a suggestion also inserts
   * the colon that ruleCategoryHead expects after the keyword.
   */
  private _FunctionTypes._void_P1_E0<? super SuggestItemImpl> categoryProcessor = new _FunctionTypes._void_P1_E0<SuggestItemImpl>() {
    public void invoke(SuggestItemImpl it) {
      it.setSuffix(": ");
    }
  };
  /**
   * context must be assigned before reuse is called, because reuse calls resetContextProjects,
   * which reads context.getProject().
   */
  public SearchRequestParser(Map<String, PrefixIterable> prefixGarden, Context context, IPredicate predicate, SearchRequestNode root) {
    this.prefixGarden = prefixGarden;
    this.valuePredicate = predicate;
    this.context = context;
    this.reuse(root);
    // The same tree-search and punctuation instances go to the value, text, sort and category
    // parsers.
    TreeSearchParser treeSearch = new TreeSearchParser(prefixGarden);
    PunctuationParser punctuation = new PunctuationParser();
    ValueParser value = new ValueParser(treeSearch, punctuation);
    this.treeSearchParser = treeSearch;
    this.punctuationParser = punctuation;
    this.valueParser = value;
    this.textParser = new TextParser(treeSearch, punctuation);
    this.sortParser = new SortParser(punctuation, value);
    // The category parser receives the raw predicate, not the project-narrowed one built by
    // createLocalPredicate.
    this.categoryParser = new CategoryParser(punctuation, value, context, predicate);
  }
  @Override
  public ASTNode start(List<Word> words, int inPosition, int caret) {
    ASTNode out = ruleSearchRequest(words, inPosition, caret);
    return out;
  }
  /**
   * Grammar: Term ("or" Term)* EOF. Each accepted term node and "or" node is appended to
   * searchRequestNode as soon as that piece is accepted, before later pieces are known to match. A
   * query "a or b" leaves term(a), or, term(b) under the root.
   */
  public ASTNode ruleSearchRequest(List<Word> words, int inPosition, int caret) {
    fireNonTerminalEnter("SearchRequest");
    ASTNode astNode = new ASTNode(SEARCH_REQUEST);
    int _position = inPosition;
    Symbol concatSymbol = this.createConcatenationSymbol(_position);
    TermASTNode headSymbol = this.ruleTerm(words, _position, caret);
    astNode.addChild(headSymbol);
    concatSymbol.append(headSymbol);
    if (headSymbol.accepted) {
      concatSymbol.length += headSymbol.length;_position += headSymbol.length;
      Symbol customSymbol = this.createCustomSymbol(_position);
      // The first term's node is added only after the term rule accepted, so the root gains
      // nothing when the first term fails.
      searchRequestNode.addChild(headSymbol.node);
      concatSymbol.append(customSymbol);
      if (customSymbol.accepted) {
        concatSymbol.length += customSymbol.length;_position += customSymbol.length;
        int trPosition = _position;
        Symbol transitiveSymbol = this.createTransitiveSymbol(trPosition);
        // Each iteration tries one "or Term" pair starting at trPosition. trPosition advances only
        // by iterations that were fully accepted, and the first failing iteration ends the loop.
        while (true) {
          int _position_1 = trPosition;
          Symbol concatSymbol_1 = this.createConcatenationSymbol(_position_1);
          PunctuationParser.orASTNode orSymbol = punctuationParser.ruleor(words, _position_1, caret);
          astNode.addChild(orSymbol);
          concatSymbol_1.append(orSymbol);
          if (orSymbol.accepted) {
            concatSymbol_1.length += orSymbol.length;_position_1 += orSymbol.length;
            Symbol customSymbol_1 = this.createCustomSymbol(_position_1);
            // The "or" node is appended before the following term is parsed, so it stays in the
            // tree even if that term then fails.
            searchRequestNode.addChild(orSymbol.node);
            // Projects collected in the previous branch must not restrict values in the next
            // branch, so the set goes back to the context project here.
            resetContextProjects();
            concatSymbol_1.append(customSymbol_1);
            if (customSymbol_1.accepted) {
              concatSymbol_1.length += customSymbol_1.length;_position_1 += customSymbol_1.length;
              TermASTNode tailSymbol = this.ruleTerm(words, _position_1, caret);
              astNode.addChild(tailSymbol);
              concatSymbol_1.append(tailSymbol);
              if (tailSymbol.accepted) {
                concatSymbol_1.length += tailSymbol.length;_position_1 += tailSymbol.length;
                Symbol customSymbol_2 = this.createCustomSymbol(_position_1);
                searchRequestNode.addChild(tailSymbol.node);
                concatSymbol_1.append(customSymbol_2);
                concatSymbol_1.accepted = customSymbol_2.accepted;concatSymbol_1.length += customSymbol_2.length;
              }
            }
          }
          transitiveSymbol.append(concatSymbol_1);
          if (!concatSymbol_1.accepted) {
            break;
          }
          transitiveSymbol.length += concatSymbol_1.length;trPosition += concatSymbol_1.length;
        }
        concatSymbol.append(transitiveSymbol);
        if (transitiveSymbol.accepted) {
          concatSymbol.length += transitiveSymbol.length;_position += transitiveSymbol.length;
          // The request is accepted only if the EOF symbol accepts at the position after the last
          // term, so trailing unparsed words make the whole request fail.
          Symbol eofSymbol = this.createEofSymbol(words, _position);
          concatSymbol.append(eofSymbol);
          concatSymbol.accepted = eofSymbol.accepted;concatSymbol.length += eofSymbol.length;
        }
      }
    }
    astNode.setSymbol(words, concatSymbol);
    fireNonTerminalExit("SearchRequest", astNode.accepted, words, inPosition, astNode.length);
    return astNode;
  }
  /**
   * Grammar: TermItem* repeated until an item fails. The term's accepted flag and length come from
   * the repetition symbol at the point of failure, and the item nodes are collected into a fresh
   * RequestTermNode.
   */
  public TermASTNode ruleTerm(List<Word> words, int inPosition, int caret) {
    fireNonTerminalEnter("Term");
    TermASTNode astNode = new TermASTNode(TERM);
    int _position = inPosition;
    Symbol concatSymbol = this.createConcatenationSymbol(_position);
    Symbol customSymbol = this.createCustomSymbol(_position);
    astNode.node = new RequestTermNode();
    concatSymbol.append(customSymbol);
    if (customSymbol.accepted) {
      concatSymbol.length += customSymbol.length;_position += customSymbol.length;
      int trPosition = _position;
      Symbol transitiveSymbol = this.createTransitiveSymbol(trPosition);
      while (true) {
        int _position_1 = trPosition;
        Symbol concatSymbol_1 = this.createConcatenationSymbol(_position_1);
        // Items are tried one after another from trPosition. Each item is itself an ordered
        // choice, handled by ruleTermItem.
        TermItemASTNode itemSymbol = this.ruleTermItem(words, _position_1, caret);
        astNode.addChild(itemSymbol);
        concatSymbol_1.append(itemSymbol);
        if (itemSymbol.accepted) {
          concatSymbol_1.length += itemSymbol.length;_position_1 += itemSymbol.length;
          Symbol customSymbol_1 = this.createCustomSymbol(_position_1);
          // Whitespace items produce a null node and add nothing. Because of this, the text on
          // either side of a space can still be adjacent in the children list.
          if (itemSymbol.node != null) {
            // adjacent plain text items are merged into one text search node
            if (ListSequence.fromList(astNode.node.children).last() instanceof TextSearchNode && itemSymbol.node instanceof TextSearchNode) {
              TextSearchNode l = (TextSearchNode) ListSequence.fromList(astNode.node.children).last();
              TextSearchNode t = (TextSearchNode) itemSymbol.node;
              // Plain text items merge into the previous text node, but quoted phrases stay
              // separate. For "foo bar" the space adds no node, so bar's leaves join the foo node,
              // giving one text node; for "foo \"bar baz\"" the phrase becomes its own child.
              if (!(l.isPhrase()) && !(t.isPhrase())) {
                List<ParseNode> children = ListSequence.fromListWithValues(new ArrayList<ParseNode>(), t.children);
                for (ParseNode leaf : ListSequence.fromList(children)) {
                  l.addChild(leaf);
                }
                l.mergeLeafs();
              } else {
                astNode.node.addChild(itemSymbol.node);
              }
            } else {
              astNode.node.addChild(itemSymbol.node);
            }
          }
          // The item's trailing custom symbol decides whether this iteration counts, and only then
          // does the repetition continue.
          concatSymbol_1.append(customSymbol_1);
          concatSymbol_1.accepted = customSymbol_1.accepted;concatSymbol_1.length += customSymbol_1.length;
        }
        transitiveSymbol.append(concatSymbol_1);
        if (!concatSymbol_1.accepted) {
          concatSymbol.append(transitiveSymbol);
          concatSymbol.accepted = transitiveSymbol.accepted;concatSymbol.length += transitiveSymbol.length;
          break;
        }
        transitiveSymbol.length += concatSymbol_1.length;trPosition += concatSymbol_1.length;
      }
    }
    astNode.setSymbol(words, concatSymbol);
    fireNonTerminalExit("Term", astNode.accepted, words, inPosition, astNode.length);
    return astNode;
  }
  /**
   * Ordered choice: each alternative starts again at inPosition and is tried only while none has
   * been accepted. The first to accept wins, and its length becomes the item's length. Changing
   * the order changes meaning; for example, plain text is reached only after every structured form
   * has failed.
   */
  public TermItemASTNode ruleTermItem(List<Word> words, int inPosition, int caret) {
    fireNonTerminalEnter("TermItem");
    TermItemASTNode astNode = new TermItemASTNode(TERM_ITEM);
    Symbol alterSymbol = this.createAlternationSymbol(inPosition);
    if (!alterSymbol.accepted) {
      int _position = inPosition;
      Symbol concatSymbol = this.createConcatenationSymbol(_position);
      // Quoted text is tried first, so a quoted phrase is never read as a category or value.
      TextParser.QuotedTextASTNode qSymbol = textParser.ruleQuotedText(words, _position, caret);
      astNode.addChild(qSymbol);
      concatSymbol.append(qSymbol);
      if (qSymbol.accepted) {
        concatSymbol.length += qSymbol.length;_position += qSymbol.length;
        Symbol customSymbol = this.createCustomSymbol(_position);
        astNode.node = qSymbol.node;
        concatSymbol.append(customSymbol);
        concatSymbol.accepted = customSymbol.accepted;concatSymbol.length += customSymbol.length;
      }
      alterSymbol.accepted = concatSymbol.accepted;
      alterSymbol.append(concatSymbol);
      if (concatSymbol.accepted) {
        alterSymbol.length = concatSymbol.length;
      }
    }
    if (!alterSymbol.accepted) {
      int _position = inPosition;
      Symbol concatSymbol = this.createConcatenationSymbol(_position);
      // Negative text is tried before "-value"; input starting with "-" goes to the text parser
      // first.
      TextParser.NegativeTextASTNode ntSymbol = textParser.ruleNegativeText(words, _position, caret);
      astNode.addChild(ntSymbol);
      concatSymbol.append(ntSymbol);
      if (ntSymbol.accepted) {
        concatSymbol.length += ntSymbol.length;_position += ntSymbol.length;
        Symbol customSymbol = this.createCustomSymbol(_position);
        astNode.node = ntSymbol.node;
        concatSymbol.append(customSymbol);
        concatSymbol.accepted = customSymbol.accepted;concatSymbol.length += customSymbol.length;
      }
      alterSymbol.accepted = concatSymbol.accepted;
      alterSymbol.append(concatSymbol);
      if (concatSymbol.accepted) {
        alterSymbol.length = concatSymbol.length;
      }
    }
    if (!alterSymbol.accepted) {
      int _position = inPosition;
      Symbol concatSymbol = this.createConcatenationSymbol(_position);
      PositiveAloneValueASTNode paSymbol = rulePositiveAloneValue(words, _position, caret);
      astNode.addChild(paSymbol);
      concatSymbol.append(paSymbol);
      if (paSymbol.accepted) {
        concatSymbol.length += paSymbol.length;_position += paSymbol.length;
        Symbol customSymbol = this.createCustomSymbol(_position);
        astNode.node = paSymbol.node;
        // A positive "#" value that names projects adds them to contextProjects, narrowing lookups
        // for later items in the same branch. The "-" alternative below does not do this.
        addContextProject(astNode.node);
        concatSymbol.append(customSymbol);
        concatSymbol.accepted = customSymbol.accepted;concatSymbol.length += customSymbol.length;
      }
      alterSymbol.accepted = concatSymbol.accepted;
      alterSymbol.append(concatSymbol);
      if (concatSymbol.accepted) {
        alterSymbol.length = concatSymbol.length;
      }
    }
    if (!alterSymbol.accepted) {
      int _position = inPosition;
      Symbol concatSymbol = this.createConcatenationSymbol(_position);
      NegativeAloneValueASTNode naSymbol = ruleNegativeAloneValue(words, _position, caret);
      astNode.addChild(naSymbol);
      concatSymbol.append(naSymbol);
      if (naSymbol.accepted) {
        concatSymbol.length += naSymbol.length;_position += naSymbol.length;
        Symbol customSymbol = this.createCustomSymbol(_position);
        astNode.node = naSymbol.node;
        concatSymbol.append(customSymbol);
        concatSymbol.accepted = customSymbol.accepted;concatSymbol.length += customSymbol.length;
      }
      alterSymbol.accepted = concatSymbol.accepted;
      alterSymbol.append(concatSymbol);
      if (concatSymbol.accepted) {
        alterSymbol.length = concatSymbol.length;
      }
    }
    if (!alterSymbol.accepted) {
      int _position = inPosition;
      Symbol concatSymbol = this.createConcatenationSymbol(_position);
      // A "category: value" filter is tried after both alone-value forms and before issue ids and
      // plain text.
      CategorizedASTNode sSymbol = ruleCategorized(words, _position, caret);
      astNode.addChild(sSymbol);
      concatSymbol.append(sSymbol);
      if (sSymbol.accepted) {
        concatSymbol.length += sSymbol.length;_position += sSymbol.length;
        Symbol customSymbol = this.createCustomSymbol(_position);
        astNode.node = sSymbol.node;
        // A project category filter feeds its positive project values into contextProjects, just
        // like "#" project values.
        addContextProject(astNode.node);
        concatSymbol.append(customSymbol);
        concatSymbol.accepted = customSymbol.accepted;concatSymbol.length += customSymbol.length;
      }
      alterSymbol.accepted = concatSymbol.accepted;
      alterSymbol.append(concatSymbol);
      if (concatSymbol.accepted) {
        alterSymbol.length = concatSymbol.length;
      }
    }
    if (!alterSymbol.accepted) {
      int _position = inPosition;
      Symbol concatSymbol = this.createConcatenationSymbol(_position);
      // Issue ids are tried before plain text, so a word that resolves as an issue id during
      // parsing becomes an IssueIdNode instead of text.
      IssueASTNode iSymbol = ruleIssue(words, _position, caret);
      astNode.addChild(iSymbol);
      concatSymbol.append(iSymbol);
      if (iSymbol.accepted) {
        concatSymbol.length += iSymbol.length;_position += iSymbol.length;
        Symbol customSymbol = this.createCustomSymbol(_position);
        astNode.node = iSymbol.node;
        concatSymbol.append(customSymbol);
        concatSymbol.accepted = customSymbol.accepted;concatSymbol.length += customSymbol.length;
      }
      alterSymbol.accepted = concatSymbol.accepted;
      alterSymbol.append(concatSymbol);
      if (concatSymbol.accepted) {
        alterSymbol.length = concatSymbol.length;
      }
    }
    if (!alterSymbol.accepted) {
      int _position = inPosition;
      Symbol concatSymbol = this.createConcatenationSymbol(_position);
      // Plain text lookups are narrowed to the current projects when any have been collected.
      TextParser.TextASTNode tSymbol = textParser.ruleText(words, _position, caret, createLocalPredicate(caret, valuePredicate));
      astNode.addChild(tSymbol);
      concatSymbol.append(tSymbol);
      if (tSymbol.accepted) {
        concatSymbol.length += tSymbol.length;_position += tSymbol.length;
        Symbol customSymbol = this.createCustomSymbol(_position);
        astNode.node = tSymbol.node;
        concatSymbol.append(customSymbol);
        concatSymbol.accepted = customSymbol.accepted;concatSymbol.length += customSymbol.length;
      }
      alterSymbol.accepted = concatSymbol.accepted;
      alterSymbol.append(concatSymbol);
      if (concatSymbol.accepted) {
        alterSymbol.length = concatSymbol.length;
      }
    }
    if (!alterSymbol.accepted) {
      int _position = inPosition;
      Symbol concatSymbol = this.createConcatenationSymbol(_position);
      ASTNode spaceSymbol = punctuationParser.rulespace(words, _position, caret);
      astNode.addChild(spaceSymbol);
      concatSymbol.append(spaceSymbol);
      if (spaceSymbol.accepted) {
        concatSymbol.length += spaceSymbol.length;_position += spaceSymbol.length;
        Symbol customSymbol = this.createCustomSymbol(_position);
        // Whitespace is accepted but contributes no search node, which ruleTerm relies on to skip
        // it.
        astNode.node = null;
        concatSymbol.append(customSymbol);
        concatSymbol.accepted = customSymbol.accepted;concatSymbol.length += customSymbol.length;
      }
      alterSymbol.accepted = concatSymbol.accepted;
      alterSymbol.append(concatSymbol);
      if (concatSymbol.accepted) {
        alterSymbol.length = concatSymbol.length;
      }
    }
    astNode.setSymbol(words, alterSymbol);
    fireNonTerminalExit("TermItem", astNode.accepted, words, inPosition, astNode.length);
    return astNode;
  }
  /**
   * Grammar: keyword from the category trees, then a ":" terminal. The head's node and colon are
   * filled only when both have matched.
   */
  public CategoryHeadASTNode ruleCategoryHead(List<Word> words, int inPosition, int caret) {
    fireNonTerminalEnter("CategoryHead");
    CategoryHeadASTNode astNode = new CategoryHeadASTNode(CATEGORY_HEAD);
    int _position = inPosition;
    Symbol concatSymbol = this.createConcatenationSymbol(_position);
    // The category predicate is ANDed with the project restriction, and categoryProcessor adds the
    // ": " suffix to suggestions.
    TreeSearchParser.TreeValueGreedASTNode cSymbol = treeSearchParser.ruleTreeValueGreed(words, _position, caret, KeyWordBundle.CATEGORY_TREES, createLocalPredicate(caret, FilterCategoryPredicate.get()), categoryProcessor, "keyword");
    astNode.addChild(cSymbol);
    concatSymbol.append(cSymbol);
    if (cSymbol.accepted) {
      concatSymbol.length += cSymbol.length;_position += cSymbol.length;
      Symbol clSymbol = this.createTerminalSymbol(words, _position, ":", caret, "", false);
      concatSymbol.append(clSymbol);
      if (clSymbol.accepted) {
        concatSymbol.length += clSymbol.length;_position += clSymbol.length;
        Symbol customSymbol = this.createCustomSymbol(_position);
        astNode.node = cSymbol.node;
        // The colon is kept as a punctuation node so the categorized filter can include it among
        // its children.
        astNode.colon = new PunctuationNode(words, clSymbol);
        concatSymbol.append(customSymbol);
        concatSymbol.accepted = customSymbol.accepted;concatSymbol.length += customSymbol.length;
      }
    }
    astNode.setSymbol(words, concatSymbol);
    fireNonTerminalExit("CategoryHead", astNode.accepted, words, inPosition, astNode.length);
    astNode.setAtom(true, true);
    return astNode;
  }
  /**
   * Grammar: CategoryHead optSpace (SortEnd | NamedAttributeEnd). The choice between the two
   * endings depends on the category of the head's first value, not on the text that follows.
   */
  public CategorizedASTNode ruleCategorized(List<Word> words, int inPosition, int caret) {
    fireNonTerminalEnter("Categorized");
    CategorizedASTNode astNode = new CategorizedASTNode(CATEGORIZED);
    int _position = inPosition;
    Symbol concatSymbol = this.createConcatenationSymbol(_position);
    CategoryHeadASTNode cSymbol = ruleCategoryHead(words, _position, caret);
    astNode.addChild(cSymbol);
    concatSymbol.append(cSymbol);
    if (cSymbol.accepted) {
      concatSymbol.length += cSymbol.length;_position += cSymbol.length;
      ASTNode optSpaceSymbol = punctuationParser.ruleoptSpace(words, _position, caret);
      astNode.addChild(optSpaceSymbol);
      concatSymbol.append(optSpaceSymbol);
      if (optSpaceSymbol.accepted) {
        concatSymbol.length += optSpaceSymbol.length;_position += optSpaceSymbol.length;
        Symbol alterSymbol = this.createAlternationSymbol(_position);
        if (!alterSymbol.accepted) {
          int _position_1 = _position;
          Symbol concatSymbol_1 = this.createConcatenationSymbol(_position_1);
          Symbol customSymbol = this.createCustomSymbol(_position_1);
          // The head's first value is cast to BaseFieldNode and its category decides the branch.
          // The custom symbol accepts only for SORT_BY, so any other category falls straight
          // through to the filter branch.
          BaseFieldNode creator = (BaseFieldNode) Sequence.fromIterable(cSymbol.node.getValues()).first();
          customSymbol.accepted = creator.getCategory() == PredefinedField.SORT_BY;
          if (customSymbol.accepted) {
            astNode.node = new SortNode();
            astNode.node.addChild(cSymbol.node);
            astNode.node.addChild(cSymbol.colon);
          }
          concatSymbol_1.append(customSymbol);
          if (customSymbol.accepted) {
            concatSymbol_1.length += customSymbol.length;_position_1 += customSymbol.length;
            // The sort parser fills the SortNode created just above with the sort keys that
            // follow.
            ASTNode sortEnd = sortParser.ruleSortEnd(words, _position_1, caret, astNode.node);
            astNode.addChild(sortEnd);
            concatSymbol_1.append(sortEnd);
            concatSymbol_1.accepted = sortEnd.accepted;concatSymbol_1.length += sortEnd.length;
          }
          alterSymbol.accepted = concatSymbol_1.accepted;
          alterSymbol.append(concatSymbol_1);
          if (concatSymbol_1.accepted) {
            alterSymbol.length = concatSymbol_1.length;
          }
        }
        // This branch is also tried when a SORT_BY head's sort ending failed, and in that case it
        // replaces the SortNode with a CategorizedFilterNode.
        if (!alterSymbol.accepted) {
          int _position_2 = _position;
          Symbol concatSymbol_2 = this.createConcatenationSymbol(_position_2);
          Symbol customSymbol_0 = this.createCustomSymbol(_position_2);
          CategorizedFilterNode catNode = new CategorizedFilterNode();
          // The filter creator is set from the same first value of the head that the sort check
          // looked at.
          catNode.setFilterCreator((BaseFieldNode) Sequence.fromIterable(cSymbol.node.getValues()).first());
          astNode.node = catNode;
          astNode.node.addChild(cSymbol.node);
          astNode.node.addChild(cSymbol.colon);
          concatSymbol_2.append(customSymbol_0);
          if (customSymbol_0.accepted) {
            concatSymbol_2.length += customSymbol_0.length;_position_2 += customSymbol_0.length;
            // The value after the colon is resolved against the projects collected so far in this
            // branch.
            ASTNode aSymbol = categoryParser.ruleNamedAttributeEnd(words, _position_2, caret, contextProjects, (CategorizedFilterNode) astNode.node);
            astNode.addChild(aSymbol);
            concatSymbol_2.append(aSymbol);
            concatSymbol_2.accepted = aSymbol.accepted;concatSymbol_2.length += aSymbol.length;
          }
          alterSymbol.accepted = concatSymbol_2.accepted;
          alterSymbol.append(concatSymbol_2);
          if (concatSymbol_2.accepted) {
            alterSymbol.length = concatSymbol_2.length;
          }
        }
        concatSymbol.append(alterSymbol);
        concatSymbol.accepted = alterSymbol.accepted;concatSymbol.length += alterSymbol.length;
      }
    }
    astNode.setSymbol(words, concatSymbol);
    fireNonTerminalExit("Categorized", astNode.accepted, words, inPosition, astNode.length);
    return astNode;
  }
  /**
   * Grammar: "#" AloneValue. The "#" terminal's text "filter by value" is passed on with the
   * terminal for suggestions. An unresolved value still yields an accepted node, an
   * ErrorValueNode, so the query keeps parsing and the error can be reported.
   */
  public PositiveAloneValueASTNode rulePositiveAloneValue(List<Word> words, int inPosition, int caret) {
    fireNonTerminalEnter("PositiveAloneValue");
    PositiveAloneValueASTNode astNode = new PositiveAloneValueASTNode(POSITIVE_ALONE_VALUE);
    int _position = inPosition;
    Symbol concatSymbol = this.createConcatenationSymbol(_position);
    Symbol sSymbol = this.createTerminalSymbol(words, _position, "#", caret, "filter by value", false);
    concatSymbol.append(sSymbol);
    if (sSymbol.accepted) {
      concatSymbol.length += sSymbol.length;_position += sSymbol.length;
      AloneValueASTNode vSymbol = ruleAloneValue(words, _position, caret);
      astNode.addChild(vSymbol);
      concatSymbol.append(vSymbol);
      if (vSymbol.accepted) {
        concatSymbol.length += vSymbol.length;_position += vSymbol.length;
        Symbol customSymbol = this.createCustomSymbol(_position);
        if (vSymbol.node != null) {
          AloneValueNode aloneValueNode = (vSymbol.complex ? new AloneComplexValueNode(true) : new AloneSimpleValueNode(true));
          aloneValueNode.setFilterFields(vSymbol.node.getValues());
          astNode.node = aloneValueNode;
        } else {
          ErrorValueNode errorValueNode = new ErrorValueNode();
          // customSymbol.position minus the value length is the index of the first value word. For
          // "#" at index 0 followed by one value word, the position is 2 and 2 - 1 = 1, so the
          // error starts at word 1's start offset.
          errorValueNode.setCharStartOffset(Word.getStartOffset(words, customSymbol.position - vSymbol.length));
          errorValueNode.setErrorKind(ErrorKind.getAloneKind(true, vSymbol.complex));
          astNode.node = errorValueNode;
        }
        // Children are added in source order: "#", operator, value, error text, closing node. The
        // addChildIfNotNull calls skip parts that the value parser left null.
        PunctuationNode sharp = new PunctuationNode(words, sSymbol);
        astNode.node.addChild(sharp);
        astNode.node.addChildIfNotNull(vSymbol.opNode);
        astNode.node.addChildIfNotNull(vSymbol.node);
        astNode.node.addChildIfNotNull(vSymbol.erNode);
        astNode.node.addChildIfNotNull(vSymbol.clNode);
        concatSymbol.append(customSymbol);
        concatSymbol.accepted = customSymbol.accepted;concatSymbol.length += customSymbol.length;
      }
    }
    astNode.setSymbol(words, concatSymbol);
    fireNonTerminalExit("PositiveAloneValue", astNode.accepted, words, inPosition, astNode.length);
    return astNode;
  }
  /**
   * Same shape as the "#" rule but with negative sense and a "-" terminal, and the error offset is
   * computed differently.
   */
  public NegativeAloneValueASTNode ruleNegativeAloneValue(List<Word> words, int inPosition, int caret) {
    fireNonTerminalEnter("NegativeAloneValue");
    NegativeAloneValueASTNode astNode = new NegativeAloneValueASTNode(NEGATIVE_ALONE_VALUE);
    int _position = inPosition;
    Symbol concatSymbol = this.createConcatenationSymbol(_position);
    Symbol mSymbol = this.createTerminalSymbol(words, _position, "-", caret, "exclude value", false);
    concatSymbol.append(mSymbol);
    if (mSymbol.accepted) {
      concatSymbol.length += mSymbol.length;_position += mSymbol.length;
      AloneValueASTNode vSymbol = ruleAloneValue(words, _position, caret);
      astNode.addChild(vSymbol);
      concatSymbol.append(vSymbol);
      if (vSymbol.accepted) {
        concatSymbol.length += vSymbol.length;_position += vSymbol.length;
        Symbol customSymbol = this.createCustomSymbol(_position);
        if (vSymbol.node != null) {
          AloneValueNode aloneValueNode = (vSymbol.complex ? new AloneComplexValueNode(false) : new AloneSimpleValueNode(false));
          aloneValueNode.setFilterFields(vSymbol.node.getValues());
          astNode.node = aloneValueNode;
        } else {
          ErrorValueNode errorValueNode = new ErrorValueNode();
          // The index is position - value length - "-" length, which is the "-" word itself. With
          // "-" at index 3 and a one-word value, 5 - 1 - 1 = 3, so the error starts at the end
          // offset of the "-" word.
          errorValueNode.setCharStartOffset(((Word) ListSequence.fromList(words).getElement(customSymbol.position - vSymbol.length - mSymbol.length)).getEndOffset());
          errorValueNode.setErrorKind(ErrorKind.getAloneKind(false, vSymbol.complex));
          astNode.node = errorValueNode;
        }
        PunctuationNode minus = new PunctuationNode(words, mSymbol);
        astNode.node.addChild(minus);
        astNode.node.addChildIfNotNull(vSymbol.opNode);
        astNode.node.addChildIfNotNull(vSymbol.node);
        astNode.node.addChildIfNotNull(vSymbol.erNode);
        astNode.node.addChildIfNotNull(vSymbol.clNode);
        concatSymbol.append(customSymbol);
        concatSymbol.accepted = customSymbol.accepted;concatSymbol.length += customSymbol.length;
      }
    }
    astNode.setSymbol(words, concatSymbol);
    fireNonTerminalExit("NegativeAloneValue", astNode.accepted, words, inPosition, astNode.length);
    return astNode;
  }
  /**
   * Parses a value from the alone-filter trees, restricted to contextProjects, and copies the
   * value parser's parts into this node for the "#" and "-" rules.
   */
  public AloneValueASTNode ruleAloneValue(List<Word> words, int inPosition, int caret) {
    fireNonTerminalEnter("AloneValue");
    AloneValueASTNode astNode = new AloneValueASTNode(ALONE_VALUE);
    int _position = inPosition;
    Symbol concatSymbol = this.createConcatenationSymbol(_position);
    // The value predicate is passed unchanged here; the project restriction reaches the value
    // parser through the contextProjects argument.
    ValueParser.ValueASTNode vSymbol = valueParser.ruleValue(words, _position, caret, KeyWordBundle.ALONE_FILTER_TREES, contextProjects, null, valuePredicate);
    astNode.addChild(vSymbol);
    concatSymbol.append(vSymbol);
    if (vSymbol.accepted) {
      concatSymbol.length += vSymbol.length;_position += vSymbol.length;
      Symbol customSymbol = this.createCustomSymbol(_position);
      astNode.complex = vSymbol.complex;
      astNode.opNode = vSymbol.opNode;
      astNode.node = vSymbol.node;
      astNode.clNode = vSymbol.clNode;
      astNode.erNode = vSymbol.erNode;
      concatSymbol.append(customSymbol);
      concatSymbol.accepted = customSymbol.accepted;concatSymbol.length += customSymbol.length;
    }
    astNode.setSymbol(words, concatSymbol);
    fireNonTerminalExit("AloneValue", astNode.accepted, words, inPosition, astNode.length);
    return astNode;
  }
  /**
   * Grammar: a value from the single tree "ISSUE_ID". The rule matches only when the caret is
   * negative and the value resolves.
   */
  public IssueASTNode ruleIssue(List<Word> words, int inPosition, int caret) {
    fireNonTerminalEnter("Issue");
    IssueASTNode astNode = new IssueASTNode(ISSUE);
    int _position = inPosition;
    Symbol concatSymbol = this.createConcatenationSymbol(_position);
    Symbol customSymbol = this.createCustomSymbol(_position);
    // issue ids are only recognized while parsing, not while suggesting
    customSymbol.accepted = caret < 0;
    concatSymbol.append(customSymbol);
    if (customSymbol.accepted) {
      concatSymbol.length += customSymbol.length;_position += customSymbol.length;
      ValueParser.ValueASTNode vSymbol = valueParser.ruleValue(words, _position, caret, Sequence.singleton("ISSUE_ID"), contextProjects, null, valuePredicate);
      astNode.addChild(vSymbol);
      concatSymbol.append(vSymbol);
      if (vSymbol.accepted) {
        concatSymbol.length += vSymbol.length;_position += vSymbol.length;
        Symbol valueCustomSymbol = this.createCustomSymbol(_position);
        // If the value did not resolve to a node, the custom symbol is rejected, so the whole rule
        // fails and ruleTermItem moves on to plain text.
        if (vSymbol.node != null) {
          astNode.node = new IssueIdNode(vSymbol.complex);
          astNode.node.setFilterFields(vSymbol.node.getValues());
          astNode.node.addChildIfNotNull(vSymbol.opNode);
          astNode.node.addChildIfNotNull(vSymbol.node);
          astNode.node.addChildIfNotNull(vSymbol.clNode);
        } else {
          valueCustomSymbol.accepted = false;
        }
        concatSymbol.append(valueCustomSymbol);
        concatSymbol.accepted = valueCustomSymbol.accepted;concatSymbol.length += valueCustomSymbol.length;
      }
    }
    astNode.setSymbol(words, concatSymbol);
    fireNonTerminalExit("Issue", astNode.accepted, words, inPosition, astNode.length);
    return astNode;
  }
  /**
   * Lets one parser instance be reused for a new root. It also resets contextProjects so that
   * projects from an earlier parse do not carry over.
   */
  public void reuse(SearchRequestNode node) {
    this.searchRequestNode = node;
    resetContextProjects();
  }
  /**
   * The set is a singleton of the context's project when one is set, and otherwise an empty
   * iterable typed as Project.
   */
  private void resetContextProjects() {
    this.contextProjects = (!EntityOperations.equals(context.getProject(), null) ? QueryOperations.singleton(context.getProject()) : new StaticTypedIterableDecorator("Project", EntityIterableBase.EMPTY));
  }
  /**
   * Only two node kinds contribute: filter values in the PROJECT group, and categorized filters
   * whose category is PROJECT. Every other node leaves contextProjects unchanged.
   */
  private void addContextProject(BranchNode bNode) {
    if (bNode instanceof FilterValueNode) {
      FilterValueNode filterNode = (FilterValueNode) bNode;
      if (filterNode.getFilterGroup() == PredefinedField.PROJECT) {
        // Only filter values that are Project entities are kept and cast, and they are unioned
        // into the existing set rather than replacing it.
        Iterable<Entity> projects = Sequence.fromIterable(filterNode.getFilterFields(false)).where(new IWhereFilter<IFilterField>() {
          public boolean accept(IFilterField it) {
            return DnqUtils._instanceOf(it.getFilterValue(), "Project");
          }
        }).select(new ISelector<IFilterField, Entity>() {
          public Entity select(IFilterField it) {
            return DnqUtils.cast(it.getFilterValue(), "Project");
          }
        });
        contextProjects = QueryOperations.union(contextProjects, projects);
      }
    } else if (bNode instanceof CategorizedFilterNode) {
      CategorizedFilterNode categorizedFilterNode = (CategorizedFilterNode) bNode;
      if (categorizedFilterNode.getFilterCreator().getCategory() == PredefinedField.PROJECT) {
        // Recursion on each positive value descendant reuses the FilterValueNode branch above, so
        // only their Project values are added.
        for (PositiveValueNode valueNode : Sequence.fromIterable(categorizedFilterNode.getDescendants(PositiveValueNode.class))) {
          addContextProject(valueNode);
        }
      }
    }
  }
  /**
   * With no collected projects, the given predicate is returned unchanged. Otherwise it is ANDed
   * with a project-and-category match whose activity is SUGGESTING_QUERY when caret >= 0 and
   * PARSING_QUERY otherwise.
   */
  private IPredicate createLocalPredicate(int caret, IPredicate localPredicate) {
    if (!(QueryOperations.isEmpty(contextProjects))) {
      localPredicate = new AndPredicate(localPredicate, new MatchProjectsAndCategoryPredicate((caret >= 0 ? Context.Activity.SUGGESTING_QUERY : Context.Activity.PARSING_QUERY), contextProjects, null));
    }
    return localPredicate;
  }
}
