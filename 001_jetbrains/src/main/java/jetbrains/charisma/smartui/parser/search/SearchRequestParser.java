package jetbrains.charisma.smartui.parser.search;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.keyword.PrefixTrees;
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldNode;
import jetbrains.charisma.smartui.parser.filterCreator.IFieldValue;
import jetbrains.charisma.smartui.parser.searchRequest.ParseError;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.parser.runtime.base.BaseParser;
import jetbrains.mps.parser.runtime.context.ASTNode;
import jetbrains.mps.parser.runtime.context.ASTType;
import jetbrains.mps.parser.runtime.context.Symbol;
import jetbrains.mps.parser.runtime.lexer.Word;
import jetbrains.mps.parser.runtime.prefixTree.AndPredicate;
import jetbrains.mps.parser.runtime.prefixTree.IPredicate;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

/**
 * Parser of a search request. Grammar (roles before the colon):
 * SearchRequest = body:OrExpression EOF;
 * OrExpression = orHead:AndExpression (optSpace 'or' optSpace orTail:AndExpression)*;
 * AndExpression = andHead:AndOperand (optSpace 'and' optSpace andTail:AndOperand)*;
 * AndOperand = '(' optSpace orExpression:OrExpression optSpace ')' | term:Term;
 * Term = item:TermItem*;
 * TermItem = quotedText | negativeText | positiveAlone | negativeAlone | categorized | issue | text | space;
 * Categorized = head:CategoryHead ':' optSpace (sortEnd | hasEnd | valueEnd).
 * Projects named by "project:" values or alone project values narrow the values of the later items
 * of the same or-branch.
 */
public class SearchRequestParser extends BaseParser {
  public static final ASTType<ASTNode> SEARCH_REQUEST = new ASTType<ASTNode>("SEARCH_REQUEST");
  public static final ASTType<ASTNode> OR_EXPRESSION = new ASTType<ASTNode>("OR_EXPRESSION");
  public static final ASTType<ASTNode> AND_EXPRESSION = new ASTType<ASTNode>("AND_EXPRESSION");
  public static final ASTType<ASTNode> AND_OPERAND = new ASTType<ASTNode>("AND_OPERAND");
  public static final ASTType<ASTNode> TERM = new ASTType<ASTNode>("TERM");
  public static final ASTType<ASTNode> TERM_ITEM = new ASTType<ASTNode>("TERM_ITEM");
  public static final ASTType<ASTNode> CATEGORIZED = new ASTType<ASTNode>("CATEGORIZED");
  public static final ASTType<CategoryHeadASTNode> CATEGORY_HEAD = new ASTType<CategoryHeadASTNode>("CATEGORY_HEAD");
  public static final ASTType<ASTNode> POSITIVE_ALONE_VALUE = new ASTType<ASTNode>("POSITIVE_ALONE_VALUE");
  public static final ASTType<ASTNode> NEGATIVE_ALONE_VALUE = new ASTType<ASTNode>("NEGATIVE_ALONE_VALUE");
  public static final ASTType<AloneValueASTNode> ALONE_VALUE = new ASTType<AloneValueASTNode>("ALONE_VALUE");
  public static final ASTType<IssueASTNode> ISSUE = new ASTType<IssueASTNode>("ISSUE");

  private final TreeSearchParser ip_TreeSearch;
  private final PunctuationParser ip_Punctuation;
  private final ValueParser ip_Value;
  private final TextParser ip_Text;
  private final CategoryParser ip_Category;
  private final PredefinedParser ip_Predefined;
  private final PrefixTrees.Data data;
  private final Context context;
  private final IPredicate predicate;
  private ParseResult parseResult;
  private List<Entity> contextProjects;

  public SearchRequestParser(PrefixTrees.Data data, Context context, IPredicate predicate, ParseResult parseResult) {
    this.data = data;
    this.context = context;
    this.predicate = predicate;
    this.ip_TreeSearch = new TreeSearchParser(data);
    this.ip_Punctuation = new PunctuationParser();
    this.ip_Value = new ValueParser(ip_TreeSearch, ip_Punctuation, context);
    this.ip_Text = new TextParser(ip_TreeSearch, data.getAloneFilterTrees());
    this.ip_Category = new CategoryParser(ip_Punctuation, ip_Value, context, predicate);
    this.ip_Predefined = new PredefinedParser(ip_Punctuation, ip_Value);
    reuse(parseResult);
  }

  /**
   * Attaches the parser to the result of the next parse and forgets projects gathered before.
   */
  public void reuse(ParseResult parseResult) {
    this.parseResult = parseResult;
    resetContextProjects();
  }

  @Override
  public ASTNode start(List<Word> words, int inPosition, int caret) {
    resetContextProjects();
    ASTNode out = ruleSearchRequest(words, inPosition, caret);
    return out;
  }

  public ASTNode ruleSearchRequest(List<Word> words, int inPosition, int caret) {
    fireNonTerminalEnter("SearchRequest");
    ASTNode astNode = new ASTNode(SEARCH_REQUEST);
    int concatPosition = inPosition;
    Symbol concatSymbol = createConcatenationSymbol(concatPosition);
    ASTNode bodySymbol = ruleOrExpression(words, concatPosition, caret);
    astNode.addChild("body", bodySymbol);
    concatSymbol.append(bodySymbol);
    if (bodySymbol.accepted) {
      concatSymbol.length += bodySymbol.length;
      concatPosition += bodySymbol.length;
      Symbol eofSymbol = createEofSymbol(words, concatPosition);
      concatSymbol.append(eofSymbol);
      concatSymbol.accepted = eofSymbol.accepted;
      concatSymbol.length += eofSymbol.length;
    }
    astNode.setSymbol(words, concatSymbol);
    fireNonTerminalExit("SearchRequest", astNode.accepted, words, inPosition, astNode.length);
    return astNode;
  }

  /**
   * Each or-branch starts again from the context's own projects.
   */
  public ASTNode ruleOrExpression(List<Word> words, int inPosition, int caret) {
    fireNonTerminalEnter("OrExpression");
    ASTNode astNode = new ASTNode(OR_EXPRESSION);
    int concatPosition = inPosition;
    Symbol concatSymbol = createConcatenationSymbol(concatPosition);
    List<Entity> outerProjects = contextProjects;
    ASTNode headSymbol = ruleAndExpression(words, concatPosition, caret);
    astNode.addChild("orHead", headSymbol);
    concatSymbol.append(headSymbol);
    if (headSymbol.accepted) {
      concatSymbol.length += headSymbol.length;
      concatPosition += headSymbol.length;
      int trPosition = concatPosition;
      Symbol transitiveSymbol = createTransitiveSymbol(trPosition);
      while (true) {
        int itemPosition = trPosition;
        Symbol itemSymbol = createConcatenationSymbol(itemPosition);
        ASTNode leadingSpace = ip_Punctuation.ruleoptSpace(words, itemPosition, caret);
        itemSymbol.append(leadingSpace);
        itemSymbol.length += leadingSpace.length;
        itemPosition += leadingSpace.length;
        ASTNode orSymbol = ip_Punctuation.ruleor(words, itemPosition, caret);
        astNode.addChild(null, orSymbol);
        itemSymbol.append(orSymbol);
        if (orSymbol.accepted) {
          itemSymbol.length += orSymbol.length;
          itemPosition += orSymbol.length;
          ASTNode trailingSpace = ip_Punctuation.ruleoptSpace(words, itemPosition, caret);
          itemSymbol.append(trailingSpace);
          itemSymbol.length += trailingSpace.length;
          itemPosition += trailingSpace.length;
          contextProjects = outerProjects;
          ASTNode tailSymbol = ruleAndExpression(words, itemPosition, caret);
          astNode.addChild("orTail", tailSymbol);
          itemSymbol.append(tailSymbol);
          itemSymbol.accepted = tailSymbol.accepted;
          itemSymbol.length += tailSymbol.length;
        }
        transitiveSymbol.append(itemSymbol);
        if (!(itemSymbol.accepted)) {
          break;
        }
        transitiveSymbol.length += itemSymbol.length;
        trPosition += itemSymbol.length;
      }
      concatSymbol.append(transitiveSymbol);
      concatSymbol.accepted = transitiveSymbol.accepted;
      concatSymbol.length += transitiveSymbol.length;
    }
    contextProjects = outerProjects;
    astNode.setSymbol(words, concatSymbol);
    fireNonTerminalExit("OrExpression", astNode.accepted, words, inPosition, astNode.length);
    return astNode;
  }

  public ASTNode ruleAndExpression(List<Word> words, int inPosition, int caret) {
    fireNonTerminalEnter("AndExpression");
    ASTNode astNode = new ASTNode(AND_EXPRESSION);
    int concatPosition = inPosition;
    Symbol concatSymbol = createConcatenationSymbol(concatPosition);
    ASTNode headSymbol = ruleAndOperand(words, concatPosition, caret);
    astNode.addChild("andHead", headSymbol);
    concatSymbol.append(headSymbol);
    if (headSymbol.accepted) {
      concatSymbol.length += headSymbol.length;
      concatPosition += headSymbol.length;
      int trPosition = concatPosition;
      Symbol transitiveSymbol = createTransitiveSymbol(trPosition);
      while (true) {
        int itemPosition = trPosition;
        Symbol itemSymbol = createConcatenationSymbol(itemPosition);
        ASTNode leadingSpace = ip_Punctuation.ruleoptSpace(words, itemPosition, caret);
        itemSymbol.append(leadingSpace);
        itemSymbol.length += leadingSpace.length;
        itemPosition += leadingSpace.length;
        ASTNode andSymbol = ip_Punctuation.ruleand(words, itemPosition, caret);
        astNode.addChild(null, andSymbol);
        itemSymbol.append(andSymbol);
        if (andSymbol.accepted) {
          itemSymbol.length += andSymbol.length;
          itemPosition += andSymbol.length;
          ASTNode trailingSpace = ip_Punctuation.ruleoptSpace(words, itemPosition, caret);
          itemSymbol.append(trailingSpace);
          itemSymbol.length += trailingSpace.length;
          itemPosition += trailingSpace.length;
          ASTNode tailSymbol = ruleAndOperand(words, itemPosition, caret);
          astNode.addChild("andTail", tailSymbol);
          itemSymbol.append(tailSymbol);
          itemSymbol.accepted = tailSymbol.accepted;
          itemSymbol.length += tailSymbol.length;
        }
        transitiveSymbol.append(itemSymbol);
        if (!(itemSymbol.accepted)) {
          break;
        }
        transitiveSymbol.length += itemSymbol.length;
        trPosition += itemSymbol.length;
      }
      concatSymbol.append(transitiveSymbol);
      concatSymbol.accepted = transitiveSymbol.accepted;
      concatSymbol.length += transitiveSymbol.length;
    }
    astNode.setSymbol(words, concatSymbol);
    fireNonTerminalExit("AndExpression", astNode.accepted, words, inPosition, astNode.length);
    return astNode;
  }

  /**
   * The bracketed form is tried first, because a term may be empty and would always be accepted.
   */
  public ASTNode ruleAndOperand(List<Word> words, int inPosition, int caret) {
    fireNonTerminalEnter("AndOperand");
    ASTNode astNode = new ASTNode(AND_OPERAND);
    Symbol alterSymbol = createAlternationSymbol(inPosition);
    if (!(alterSymbol.accepted)) {
      int concatPosition = inPosition;
      Symbol concatSymbol = createConcatenationSymbol(concatPosition);
      ASTNode lSymbol = ip_Punctuation.ruleleftParenthesis(words, concatPosition, caret);
      astNode.addChild(null, lSymbol);
      concatSymbol.append(lSymbol);
      if (lSymbol.accepted) {
        concatSymbol.length += lSymbol.length;
        concatPosition += lSymbol.length;
        ASTNode spaceSymbol = ip_Punctuation.ruleoptSpace(words, concatPosition, caret);
        concatSymbol.append(spaceSymbol);
        concatSymbol.length += spaceSymbol.length;
        concatPosition += spaceSymbol.length;
        ASTNode orSymbol = ruleOrExpression(words, concatPosition, caret);
        astNode.addChild("orExpression", orSymbol);
        concatSymbol.append(orSymbol);
        if (orSymbol.accepted) {
          concatSymbol.length += orSymbol.length;
          concatPosition += orSymbol.length;
          ASTNode spaceSymbol_1 = ip_Punctuation.ruleoptSpace(words, concatPosition, caret);
          concatSymbol.append(spaceSymbol_1);
          concatSymbol.length += spaceSymbol_1.length;
          concatPosition += spaceSymbol_1.length;
          ASTNode rSymbol = ip_Punctuation.rulerightParenthesis(words, concatPosition, caret);
          astNode.addChild(null, rSymbol);
          concatSymbol.append(rSymbol);
          concatSymbol.accepted = rSymbol.accepted;
          concatSymbol.length += rSymbol.length;
        }
      }
      if (!(concatSymbol.accepted)) {
        ASTNode.delete(ListSequence.fromListWithValues(new ArrayList<ASTNode>(), astNode.<ASTNode>children()));
      }
      alterSymbol.accepted = concatSymbol.accepted;
      alterSymbol.append(concatSymbol);
      if (concatSymbol.accepted) {
        alterSymbol.length = concatSymbol.length;
      }
    }
    if (!(alterSymbol.accepted)) {
      ASTNode termSymbol = ruleTerm(words, inPosition, caret);
      astNode.addChild("term", termSymbol);
      alterSymbol.accepted = termSymbol.accepted;
      alterSymbol.append(termSymbol);
      if (termSymbol.accepted) {
        alterSymbol.length = termSymbol.length;
      }
    }
    astNode.setSymbol(words, alterSymbol);
    fireNonTerminalExit("AndOperand", astNode.accepted, words, inPosition, astNode.length);
    return astNode;
  }

  /**
   * Zero or more items; the first item that is rejected or takes no word ends the term.
   */
  public ASTNode ruleTerm(List<Word> words, int inPosition, int caret) {
    fireNonTerminalEnter("Term");
    ASTNode astNode = new ASTNode(TERM);
    int trPosition = inPosition;
    Symbol transitiveSymbol = createTransitiveSymbol(trPosition);
    while (true) {
      ASTNode itemSymbol = ruleTermItem(words, trPosition, caret);
      transitiveSymbol.append(itemSymbol);
      if (!(itemSymbol.accepted) || itemSymbol.length == 0) {
        break;
      }
      astNode.addChild("item", itemSymbol);
      transitiveSymbol.length += itemSymbol.length;
      trPosition += itemSymbol.length;
    }
    astNode.setSymbol(words, transitiveSymbol);
    fireNonTerminalExit("Term", astNode.accepted, words, inPosition, astNode.length);
    return astNode;
  }

  /**
   * Ordered choice: the first accepted alternative wins. Free text comes almost last, so it cannot
   * take words meant for the more specific forms.
   */
  public ASTNode ruleTermItem(List<Word> words, int inPosition, int caret) {
    fireNonTerminalEnter("TermItem");
    ASTNode astNode = new ASTNode(TERM_ITEM);
    Symbol alterSymbol = createAlternationSymbol(inPosition);
    if (!(alterSymbol.accepted)) {
      addAlternative(astNode, alterSymbol, "quotedText", ip_Text.ruleQuotedText(words, inPosition, caret));
    }
    if (!(alterSymbol.accepted)) {
      addAlternative(astNode, alterSymbol, "negativeText", ip_Text.ruleNegativeText(words, inPosition, caret));
    }
    if (!(alterSymbol.accepted)) {
      ASTNode positiveSymbol = rulePositiveAloneValue(words, inPosition, caret);
      addAlternative(astNode, alterSymbol, "positiveAlone", positiveSymbol);
      if (positiveSymbol.accepted) {
        addContextProjects(positiveSymbol);
      }
    }
    if (!(alterSymbol.accepted)) {
      addAlternative(astNode, alterSymbol, "negativeAlone", ruleNegativeAloneValue(words, inPosition, caret));
    }
    if (!(alterSymbol.accepted)) {
      ASTNode categorizedSymbol = ruleCategorized(words, inPosition, caret);
      addAlternative(astNode, alterSymbol, "categorized", categorizedSymbol);
      if (categorizedSymbol.accepted) {
        addContextProjects(categorizedSymbol);
      }
    }
    if (!(alterSymbol.accepted)) {
      addAlternative(astNode, alterSymbol, "issue", ruleIssue(words, inPosition, caret));
    }
    if (!(alterSymbol.accepted)) {
      addAlternative(astNode, alterSymbol, "text", ip_Text.ruleText(words, inPosition, caret, createLocalPredicate(caret, predicate)));
    }
    if (!(alterSymbol.accepted)) {
      addAlternative(astNode, alterSymbol, "space", ip_Punctuation.rulespace(words, inPosition, caret));
    }
    astNode.setSymbol(words, alterSymbol);
    fireNonTerminalExit("TermItem", astNode.accepted, words, inPosition, astNode.length);
    return astNode;
  }

  private void addAlternative(ASTNode astNode, Symbol alterSymbol, String role, ASTNode symbol) {
    if (symbol.accepted && symbol.length == 0) {
      // an alternative that takes no word does not make an item
      symbol.accepted = false;
    }
    astNode.addChild(role, symbol);
    alterSymbol.accepted = symbol.accepted;
    alterSymbol.append(symbol);
    if (symbol.accepted) {
      alterSymbol.length = symbol.length;
    }
  }

  /**
   * Categorized = head:CategoryHead ':' optSpace then, by the kind of the category, sortEnd,
   * hasEnd or valueEnd.
   */
  public ASTNode ruleCategorized(List<Word> words, int inPosition, int caret) {
    fireNonTerminalEnter("Categorized");
    ASTNode astNode = new ASTNode(CATEGORIZED);
    int concatPosition = inPosition;
    Symbol concatSymbol = createConcatenationSymbol(concatPosition);
    CategoryHeadASTNode headSymbol = ruleCategoryHead(words, concatPosition, caret);
    astNode.addChild("head", headSymbol);
    concatSymbol.append(headSymbol);
    if (headSymbol.accepted) {
      concatSymbol.length += headSymbol.length;
      concatPosition += headSymbol.length;
      Symbol colonSymbol = createTerminalSymbol(words, concatPosition, ":", caret, "", true);
      concatSymbol.append(colonSymbol);
      if (colonSymbol.accepted) {
        concatSymbol.length += colonSymbol.length;
        concatPosition += colonSymbol.length;
        ASTNode spaceSymbol = ip_Punctuation.ruleoptSpace(words, concatPosition, caret);
        concatSymbol.append(spaceSymbol);
        concatSymbol.length += spaceSymbol.length;
        concatPosition += spaceSymbol.length;
        ASTNode endSymbol;
        String role;
        if (headSymbol.type == CategoryType.SORT) {
          endSymbol = ip_Predefined.ruleSortEnd(words, concatPosition, caret);
          role = "sortEnd";
        } else if (headSymbol.type == CategoryType.HAS) {
          endSymbol = ip_Predefined.ruleHasEnd(words, concatPosition, caret, contextProjects);
          role = "hasEnd";
        } else {
          endSymbol = ip_Category.ruleNamedAttributeEnd(words, concatPosition, caret, contextProjects, headSymbol.fields);
          role = "valueEnd";
        }
        astNode.addChild(role, endSymbol);
        concatSymbol.append(endSymbol);
        concatSymbol.accepted = endSymbol.accepted;
        concatSymbol.length += endSymbol.length;
      }
    }
    astNode.setSymbol(words, concatSymbol);
    fireNonTerminalExit("Categorized", astNode.accepted, words, inPosition, astNode.length);
    return astNode;
  }

  /**
   * The words up to ':' (without a trailing space) must name a category in the CATEGORY tree. The
   * fields are those of the category nodes found; the first one gives the kind.
   */
  public CategoryHeadASTNode ruleCategoryHead(List<Word> words, int inPosition, int caret) {
    fireNonTerminalEnter("CategoryHead");
    CategoryHeadASTNode astNode = new CategoryHeadASTNode(CATEGORY_HEAD);
    IPredicate categoryPredicate = createLocalPredicate(caret, new AndPredicate(FilterCategoryPredicate.get(caret >= 0), predicate));
    TreeSearchParser.TreeValueASTNode valueSymbol = ip_TreeSearch.ruleTreeValue(words, inPosition, caret, PrefixTrees.CATEGORY_TREES, categoryPredicate, Sequence.<String>singleton(":"), SuggestProcessor.CATEGORY_PROCESSOR);
    Symbol concatSymbol = createConcatenationSymbol(inPosition);
    concatSymbol.append(valueSymbol);
    List<BaseField> fields = ListSequence.fromList(new ArrayList<BaseField>());
    for (Object value : ListSequence.fromList(valueSymbol.treeValues)) {
      if (value instanceof BaseFieldNode && !(ListSequence.fromList(fields).contains(((BaseFieldNode) value).getField()))) {
        ListSequence.fromList(fields).addElement(((BaseFieldNode) value).getField());
      }
    }
    if (ListSequence.fromList(fields).isNotEmpty() && inPosition + valueSymbol.length < ListSequence.fromList(words).count() && ":".equals(ListSequence.fromList(words).getElement(inPosition + valueSymbol.length).getWord())) {
      astNode.fieldAlias = valueSymbol.identifier;
      astNode.fields = fields;
      astNode.type = CategoryType.fromField(ListSequence.fromList(fields).first());
      concatSymbol.accepted = true;
      concatSymbol.length = valueSymbol.length;
    }
    astNode.setSymbol(words, concatSymbol);
    fireNonTerminalExit("CategoryHead", astNode.accepted, words, inPosition, astNode.length);
    astNode.setStyle(Parser.FIELD_CLASS);
    astNode.setAtom(true, false);
    return astNode;
  }

  /**
   * PositiveAloneValue = '#' value:AloneValue.
   */
  public ASTNode rulePositiveAloneValue(List<Word> words, int inPosition, int caret) {
    return ruleSignedAloneValue(words, inPosition, caret, "#", POSITIVE_ALONE_VALUE, "PositiveAloneValue");
  }

  /**
   * NegativeAloneValue = '-' value:AloneValue.
   */
  public ASTNode ruleNegativeAloneValue(List<Word> words, int inPosition, int caret) {
    return ruleSignedAloneValue(words, inPosition, caret, "-", NEGATIVE_ALONE_VALUE, "NegativeAloneValue");
  }

  private ASTNode ruleSignedAloneValue(List<Word> words, int inPosition, int caret, String sign, ASTType type, String name) {
    fireNonTerminalEnter(name);
    ASTNode astNode = new ASTNode(type);
    int concatPosition = inPosition;
    Symbol concatSymbol = createConcatenationSymbol(concatPosition);
    Symbol signSymbol = createTerminalSymbol(words, concatPosition, sign, caret, "", false);
    concatSymbol.append(signSymbol);
    if (signSymbol.accepted) {
      concatSymbol.length += signSymbol.length;
      concatPosition += signSymbol.length;
      AloneValueASTNode valueSymbol = ruleAloneValue(words, concatPosition, caret);
      astNode.addChild("value", valueSymbol);
      concatSymbol.append(valueSymbol);
      concatSymbol.accepted = valueSymbol.accepted;
      concatSymbol.length += valueSymbol.length;
    }
    astNode.setSymbol(words, concatSymbol);
    fireNonTerminalExit(name, astNode.accepted, words, inPosition, astNode.length);
    return astNode;
  }

  /**
   * AloneValue = value:Value, looked up in the alone filter trees. A value found in no tree or
   * missing altogether is kept with an error.
   */
  public AloneValueASTNode ruleAloneValue(List<Word> words, int inPosition, int caret) {
    fireNonTerminalEnter("AloneValue");
    AloneValueASTNode astNode = new AloneValueASTNode(ALONE_VALUE);
    Symbol concatSymbol = createConcatenationSymbol(inPosition);
    ValueParser.ValueASTNode valueSymbol = ip_Value.ruleValue(words, inPosition, caret, data.getAloneFilterTrees(), contextProjects, null, predicate, SuggestProcessor.ALONE_VALUE_PROCESSOR);
    astNode.addChild("value", valueSymbol);
    concatSymbol.append(valueSymbol);
    if (valueSymbol.accepted) {
      List<IFieldValue> filterValues = ListSequence.fromList(new ArrayList<IFieldValue>());
      for (Object value : ListSequence.fromList(valueSymbol.treeValues)) {
        if (value instanceof IFieldValue) {
          ListSequence.fromList(filterValues).addElement((IFieldValue) value);
        }
      }
      astNode.filterValues = filterValues;
      if (valueSymbol.badIdentifier) {
        astNode.error = new ParseError(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SearchRequestParser.Unknown_value_{0}", new Object[]{valueSymbol.identifier}));
      } else if (valueSymbol.length == 0) {
        astNode.error = new ParseError(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SearchRequestParser.Value_is_expected", new Object[0]));
      }
      concatSymbol.accepted = true;
      concatSymbol.length = valueSymbol.length;
    }
    astNode.setSymbol(words, concatSymbol);
    fireNonTerminalExit("AloneValue", astNode.accepted, words, inPosition, astNode.length);
    return astNode;
  }

  /**
   * Issue = value:Value, looked up in the issue id tree; only while parsing, not while suggesting.
   * An id that resolves to no issue rejects the item, so the words fall through to free text.
   */
  public IssueASTNode ruleIssue(List<Word> words, int inPosition, int caret) {
    fireNonTerminalEnter("Issue");
    IssueASTNode astNode = new IssueASTNode(ISSUE);
    Symbol concatSymbol = createConcatenationSymbol(inPosition);
    if (caret < 0) {
      ValueParser.ValueASTNode valueSymbol = ip_Value.ruleValue(words, inPosition, caret, Sequence.<String>singleton(PrefixTrees.ISSUE_ID), contextProjects, null, predicate, SuggestProcessor.VALUE_PROCESSOR);
      astNode.addChild("value", valueSymbol);
      concatSymbol.append(valueSymbol);
      Object first = ListSequence.fromList(valueSymbol.treeValues).first();
      if (valueSymbol.accepted && valueSymbol.length > 0 && first instanceof IFieldValue) {
        astNode.issueValue = (IFieldValue) first;
        concatSymbol.accepted = true;
        concatSymbol.length = valueSymbol.length;
      }
    }
    astNode.setSymbol(words, concatSymbol);
    fireNonTerminalExit("Issue", astNode.accepted, words, inPosition, astNode.length);
    return astNode;
  }

  private void resetContextProjects() {
    contextProjects = ListSequence.fromList(new ArrayList<Entity>());
    ListSequence.fromList(contextProjects).addSequence(Sequence.fromIterable(context.getContextProjects()));
  }

  /**
   * Projects named by positive "project:" values or by alone project values join the context
   * projects of this or-branch.
   */
  private void addContextProjects(ASTNode node) {
    List<Entity> projects = ListSequence.fromList(new ArrayList<Entity>());
    ListSequence.fromList(projects).addSequence(ListSequence.fromList(contextProjects));
    for (AloneValueASTNode alone : Sequence.fromIterable(node.<AloneValueASTNode>descendants(ALONE_VALUE))) {
      for (IFieldValue value : Sequence.fromIterable(alone.filterValues)) {
        if (value.getAloneField() == PredefinedField.PROJECT) {
          addProject(projects, value);
        }
      }
    }
    for (CategoryParser.CategoryValueASTNode categoryValue : Sequence.fromIterable(node.<CategoryParser.CategoryValueASTNode>descendants(CategoryParser.CATEGORY_VALUE))) {
      for (CategoryParser.CategoryFieldASTNode categoryField : Sequence.fromIterable(categoryValue.<CategoryParser.CategoryFieldASTNode>descendants(CategoryParser.CATEGORY_FIELD))) {
        if (categoryValue.pos && categoryField.field == PredefinedField.PROJECT) {
          for (IFieldValue value : ListSequence.fromList(categoryField.fieldValues)) {
            addProject(projects, value);
          }
        }
      }
    }
    contextProjects = projects;
  }

  private static void addProject(List<Entity> projects, IFieldValue value) {
    if (value.getFieldValue() instanceof Entity && !(ListSequence.fromList(projects).contains((Entity) value.getFieldValue()))) {
      ListSequence.fromList(projects).addElement((Entity) value.getFieldValue());
    }
  }

  /**
   * With context projects, values must also be readable in those projects.
   */
  private IPredicate createLocalPredicate(int caret, IPredicate localPredicate) {
    if (ListSequence.fromList(contextProjects).isNotEmpty()) {
      localPredicate = new AndPredicate(localPredicate, new MatchProjectsAndCategoryPredicate(context, (caret >= 0 ? Context.Activity.SUGGESTING_QUERY : Context.Activity.PARSING_QUERY), contextProjects, null));
    }
    return localPredicate;
  }

  protected BaseParser[] getImportedParsers() {
    return new BaseParser[]{ip_TreeSearch, ip_Punctuation, ip_Value, ip_Text, ip_Category, ip_Predefined};
  }

  /**
   * fieldAlias is the category as written, fields the fields it names and type their kind.
   */
  public static class CategoryHeadASTNode extends ASTNode {
    public String fieldAlias;
    public Iterable<BaseField> fields;
    public CategoryType type;

    public CategoryHeadASTNode(ASTType astType) {
      super(astType);
    }
  }

  /**
   * filterValues are the values found for the alone value; error is set when there are none.
   */
  public static class AloneValueASTNode extends ASTNode {
    public Iterable<IFieldValue> filterValues;
    public ParseError error;

    public AloneValueASTNode(ASTType astType) {
      super(astType);
    }
  }

  public static class IssueASTNode extends ASTNode {
    public IFieldValue issueValue;

    public IssueASTNode(ASTType astType) {
      super(astType);
    }
  }
}
