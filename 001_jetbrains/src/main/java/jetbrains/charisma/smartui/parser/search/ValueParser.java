package jetbrains.charisma.smartui.parser.search;

import java.util.HashSet;
import java.util.List;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.parser.filterCreator.IFieldValue;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.parser.runtime.base.BaseParser;
import jetbrains.mps.parser.runtime.context.ASTNode;
import jetbrains.mps.parser.runtime.context.ASTType;
import jetbrains.mps.parser.runtime.context.Symbol;
import jetbrains.mps.parser.runtime.lexer.Word;
import jetbrains.mps.parser.runtime.prefixTree.AndPredicate;
import jetbrains.mps.parser.runtime.prefixTree.IPredicate;

/**
 * Parses one value: "{...}" (may hold spaces and commas), "\"...\"" (a quoted value) or a simple
 * value that ends at a space, a comma, ".." or ")". The text is looked up in the given trees.
 */
public class ValueParser extends BaseParser {
  public static final ASTType<ASTNode> S = new ASTType<ASTNode>("S");
  public static final ASTType<ValueASTNode> VALUE = new ASTType<ValueASTNode>("VALUE");
  public static final ASTType<ASTNode> QUOTED_VALUE = new ASTType<ASTNode>("QUOTED_VALUE");

  private Iterable<String> simpleStopWords = SetSequence.fromSetAndArray(new HashSet<String>(), " ", ",", "..", ")");
  private Iterable<String> complexStopWords = SetSequence.fromSetAndArray(new HashSet<String>(), "}");
  private Iterable<String> quotedStopWords = SetSequence.fromSetAndArray(new HashSet<String>(), "\"");

  private final TreeSearchParser ip_TreeSearch;
  private final PunctuationParser ip_Punctuation;
  private final Context context;

  public ValueParser(TreeSearchParser ipTreeSearch, PunctuationParser ipPunctuation, Context context) {
    this.ip_TreeSearch = ipTreeSearch;
    this.ip_Punctuation = ipPunctuation;
    this.context = context;
  }

  @Override
  public ASTNode start(List<Word> words, int inPosition, int caret) {
    ASTNode out = ruleS(words, inPosition, caret);
    return out;
  }

  public ASTNode ruleS(List<Word> words, int inPosition, int caret) {
    fireNonTerminalEnter("S");
    ASTNode astNode = new ASTNode(S);
    Symbol eofSymbol = createEofSymbol(words, inPosition);
    astNode.setSymbol(words, eofSymbol);
    fireNonTerminalExit("S", astNode.accepted, words, inPosition, astNode.length);
    return astNode;
  }

  /**
   * Value = '{' optSpace TreeValue optSpace ('}' | EOF) | '"' TreeValue ('"' | EOF) | TreeValue.
   * Accepted also when no word is taken or nothing is found: badIdentifier tells of text found in
   * no tree. Values must pass the predicate and, when fields or context projects are given, be
   * accepted by one of the fields in those projects.
   */
  public ValueASTNode ruleValue(List<Word> words, int inPosition, int caret, Iterable<String> treeKeys, Iterable<Entity> contextProjects, Iterable<BaseField> fields, IPredicate predicate, SuggestProcessor processor) {
    fireNonTerminalEnter("Value");
    ValueASTNode astNode = new ValueASTNode(VALUE);
    Context.Activity activity = (caret >= 0 ? Context.Activity.SUGGESTING_QUERY : Context.Activity.PARSING_QUERY);
    IPredicate localPredicate = predicate;
    if (Sequence.fromIterable(fields).isNotEmpty() || Sequence.fromIterable(contextProjects).isNotEmpty()) {
      localPredicate = new AndPredicate(predicate, new MatchProjectsAndCategoryPredicate(context, activity, contextProjects, fields));
    }
    TreeSearchParser.TreeValueASTNode valueSymbol = null;
    boolean closed = false;
    Symbol alterSymbol = createAlternationSymbol(inPosition);
    if (!(alterSymbol.accepted)) {
      // '{' optSpace TreeValue optSpace ('}' | EOF)
      int concatPosition = inPosition;
      Symbol concatSymbol = createConcatenationSymbol(concatPosition);
      Symbol oSymbol = createTerminalSymbol(words, concatPosition, "{", caret, "", false);
      concatSymbol.append(oSymbol);
      if (oSymbol.accepted) {
        concatSymbol.length += oSymbol.length;
        concatPosition += oSymbol.length;
        ASTNode spaceSymbol = ip_Punctuation.ruleoptSpace(words, concatPosition, caret);
        concatSymbol.append(spaceSymbol);
        concatSymbol.length += spaceSymbol.length;
        concatPosition += spaceSymbol.length;
        valueSymbol = ip_TreeSearch.ruleTreeValue(words, concatPosition, caret, treeKeys, localPredicate, complexStopWords, processor);
        concatSymbol.append(valueSymbol);
        concatSymbol.length += valueSymbol.length;
        concatPosition += valueSymbol.length;
        ASTNode spaceSymbol_1 = ip_Punctuation.ruleoptSpace(words, concatPosition, caret);
        concatSymbol.append(spaceSymbol_1);
        concatSymbol.length += spaceSymbol_1.length;
        concatPosition += spaceSymbol_1.length;
        Symbol cSymbol = createTerminalSymbol(words, concatPosition, "}", caret, "", false);
        closed = cSymbol.accepted;
        if (!(cSymbol.accepted)) {
          cSymbol = createEofSymbol(words, concatPosition);
        }
        concatSymbol.append(cSymbol);
        concatSymbol.accepted = cSymbol.accepted;
        concatSymbol.length += cSymbol.length;
      }
      alterSymbol.accepted = concatSymbol.accepted;
      alterSymbol.append(concatSymbol);
      if (concatSymbol.accepted) {
        alterSymbol.length = concatSymbol.length;
      }
    }
    if (!(alterSymbol.accepted)) {
      // '"' TreeValue ('"' | EOF)
      int concatPosition = inPosition;
      Symbol concatSymbol = createConcatenationSymbol(concatPosition);
      Symbol oSymbol = createTerminalSymbol(words, concatPosition, "\"", caret, "", false);
      concatSymbol.append(oSymbol);
      if (oSymbol.accepted) {
        concatSymbol.length += oSymbol.length;
        concatPosition += oSymbol.length;
        valueSymbol = ip_TreeSearch.ruleTreeValue(words, concatPosition, caret, treeKeys, localPredicate, quotedStopWords, processor);
        concatSymbol.append(valueSymbol);
        concatSymbol.length += valueSymbol.length;
        concatPosition += valueSymbol.length;
        Symbol cSymbol = createTerminalSymbol(words, concatPosition, "\"", caret, "", false);
        closed = cSymbol.accepted;
        if (!(cSymbol.accepted)) {
          cSymbol = createEofSymbol(words, concatPosition);
        }
        concatSymbol.append(cSymbol);
        concatSymbol.accepted = cSymbol.accepted;
        concatSymbol.length += cSymbol.length;
      }
      if (concatSymbol.accepted) {
        ASTNode quotedValue = new ASTNode(QUOTED_VALUE);
        quotedValue.setSymbol(words, concatSymbol);
        astNode.addChild("quotedValue", quotedValue);
      }
      alterSymbol.accepted = concatSymbol.accepted;
      alterSymbol.append(concatSymbol);
      if (concatSymbol.accepted) {
        alterSymbol.length = concatSymbol.length;
      }
    }
    if (!(alterSymbol.accepted)) {
      valueSymbol = ip_TreeSearch.ruleTreeValue(words, inPosition, caret, treeKeys, localPredicate, simpleStopWords, processor);
      alterSymbol.accepted = valueSymbol.accepted;
      alterSymbol.append(valueSymbol);
      alterSymbol.length = valueSymbol.length;
    }
    if (alterSymbol.accepted) {
      astNode.identifier = valueSymbol.identifier;
      astNode.treeValues = valueSymbol.treeValues;
      astNode.badIdentifier = isNotEmpty(valueSymbol.identifier) && ListSequence.fromList(valueSymbol.treeValues).isEmpty();
      astNode.contextField = getContextField(valueSymbol.treeValues, contextProjects, fields, activity);
      // the end of input stops suggestions past a value
      if (inPosition + alterSymbol.length >= ListSequence.fromList(words).count()) {
        alterSymbol.stopSuggest = true;
      }
    }
    astNode.setSymbol(words, alterSymbol);
    fireNonTerminalExit("Value", astNode.accepted, words, inPosition, astNode.length);
    astNode.setStyle((astNode.badIdentifier ? Parser.ERROR_CLASS : (ListSequence.fromList(astNode.treeValues).isNotEmpty() ? Parser.FIELD_CLASS : null)));
    astNode.setAtom(true, closed);
    return astNode;
  }

  /**
   * The first of the given fields that accepts one of the values; without fields, the alone field
   * of the first value.
   */
  private BaseField getContextField(List<Object> values, Iterable<Entity> contextProjects, Iterable<BaseField> fields, Context.Activity activity) {
    for (Object value : ListSequence.fromList(values)) {
      if (!(value instanceof IFieldValue)) {
        continue;
      }
      IFieldValue fieldValue = (IFieldValue) value;
      if (Sequence.fromIterable(fields).isEmpty()) {
        return fieldValue.getAloneField();
      }
      for (BaseField field : Sequence.fromIterable(fields)) {
        if (field.acceptsFieldValue(context, activity, contextProjects, fieldValue)) {
          return field;
        }
      }
    }
    return (Sequence.fromIterable(fields).isNotEmpty() && ListSequence.fromList(values).isNotEmpty() ? Sequence.fromIterable(fields).first() : null);
  }

  protected BaseParser[] getImportedParsers() {
    return new BaseParser[]{ip_TreeSearch, ip_Punctuation};
  }

  private static boolean isNotEmpty(String str) {
    return str != null && str.length() > 0;
  }

  /**
   * identifier is the value text without braces or quotes; treeValues are the values found for it
   * and contextField the field they were taken for.
   */
  public static class ValueASTNode extends ASTNode {
    public String identifier;
    public boolean badIdentifier;
    public BaseField contextField;
    public List<?> treeValues;

    public ValueASTNode(ASTType astType) {
      super(astType);
    }
  }
}
