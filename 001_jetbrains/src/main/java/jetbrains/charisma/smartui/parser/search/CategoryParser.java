/*
 * Parses the value part of a category filter in a search query: a comma-separated list of category
 * values, each optionally negated with '-' and optionally written as a range 'a..b'. Each rule
 * builds an AST node and moves a position through the word list by the length of each symbol it
 * accepts. It stops at the first symbol that fails, so acceptance and length pass from the leaf
 * symbols up to the rule node. Single values are read by the ValueParser and optional spacing by
 * the PunctuationParser. The CategoryField step then records on its node either a parse error or
 * the field and values that were found.
 */
package jetbrains.charisma.smartui.parser.search;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.parser.filterCreator.IFieldValue;
import jetbrains.charisma.smartui.parser.searchRequest.EmptyCategoryValue;
import jetbrains.charisma.smartui.parser.searchRequest.ParseError;
import jetbrains.charisma.smartui.parser.searchRequest.UnknownCategoryValue;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.parser.runtime.base.BaseParser;
import jetbrains.mps.parser.runtime.context.ASTNode;
import jetbrains.mps.parser.runtime.context.ASTType;
import jetbrains.mps.parser.runtime.context.Symbol;
import jetbrains.mps.parser.runtime.lexer.Word;
import jetbrains.mps.parser.runtime.prefixTree.IPredicate;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

/**
 * The four rules other than S take the same contextProjects and fields arguments and pass them
 * unchanged down to ValueParser and into the error objects.
 */
public class CategoryParser extends BaseParser {
  /**
   * The generic parameter of each type matches the node class its rule creates, so nodes typed
   * CATEGORY_VALUE or CATEGORY_FIELD can be cast to CategoryValueASTNode or CategoryFieldASTNode.
   */
  public static final ASTType<ASTNode> S = new ASTType<ASTNode>("S");
  public static final ASTType<ASTNode> NAMED_ATTRIBUTE_END = new ASTType<ASTNode>("NAMED_ATTRIBUTE_END");
  public static final ASTType<CategoryValueASTNode> CATEGORY_VALUE = new ASTType<CategoryValueASTNode>("CATEGORY_VALUE");
  public static final ASTType<ASTNode> VALUE_END = new ASTType<ASTNode>("VALUE_END");
  public static final ASTType<CategoryFieldASTNode> CATEGORY_FIELD = new ASTType<CategoryFieldASTNode>("CATEGORY_FIELD");

  private final PunctuationParser punctuationParser;
  private final ValueParser valueParser;
  private Context context;
  /**
   * Handed unchanged to every ValueParser.ruleValue call made in ruleCategoryField.
   */
  private IPredicate catValuePredicate;

  public CategoryParser(PunctuationParser punctuationParser, ValueParser valueParser, Context context, IPredicate catValuePredicate) {
    this.context = context;
    this.catValuePredicate = catValuePredicate;
    this.punctuationParser = punctuationParser;
    this.valueParser = valueParser;
  }

  @Override
  public ASTNode start(List<Word> words, int inPosition, int caret) {
    ASTNode out = ruleS(words, inPosition, caret);
    return out;
  }

  /*

    !S = !EOF

  */
  public ASTNode ruleS(List<Word> words, int inPosition, int caret) {
    fireNonTerminalEnter("S");
    ASTNode astNode = new ASTNode(S);
    // transform: !EOF
    {
      Symbol tempSymbol_0 = createEofSymbol(words, inPosition);
      astNode.setSymbol(words, tempSymbol_0);
    }
    fireNonTerminalExit("S", astNode.accepted, words, inPosition, astNode.length);
    return astNode;
  }

  /*

    !NamedAttributeEnd = !CategoryValue (!space? ',' !space? !CategoryValue)*

  */
  public ASTNode ruleNamedAttributeEnd(List<Word> words, int inPosition, int caret, Iterable<Entity> contextProjects, Iterable<BaseField> fields) {
    fireNonTerminalEnter("NamedAttributeEnd");
    ASTNode astNode = new ASTNode(NAMED_ATTRIBUTE_END);
    // transform: !CategoryValue (!space? ',' !space? !CategoryValue)*
    {
      // tempSymbol_0 spans the whole rule from inPosition, and tempSymbol_1 collects the head
      // value plus the repetition; only tempSymbol_0 is installed on the node.
      Symbol tempSymbol_0 = createConcatenationSymbol(inPosition);
      int position = inPosition;
      Symbol tempSymbol_1 = createConcatenationSymbol(position);
      // transform: !CategoryValue
      CategoryValueASTNode headSymbol = ruleCategoryValue(words, position, caret, contextProjects, fields);
      astNode.addChild("head", headSymbol);
      tempSymbol_1.append(headSymbol);
      // If the head value fails, the repetition is skipped entirely.
      if (headSymbol.accepted) {
        tempSymbol_1.length += headSymbol.length;
        position += headSymbol.length;
        // transform: (!space? ',' !space? !CategoryValue)*
        int repeatPosition = position;
        Symbol tempSymbol_2 = createTransitiveSymbol(repeatPosition);
        // Each pass tries one "space, comma, space, value" item from repeatPosition; a successful
        // item moves repeatPosition forward by its length, and the loop ends only when an item
        // fails.
        while (true) {
          int itemPosition = repeatPosition;
          Symbol tempSymbol_3 = createConcatenationSymbol(itemPosition);
          // transform: !space?
          ASTNode tempSymbol_4 = punctuationParser.ruleoptSpace(words, itemPosition, caret);
          astNode.addChild(null, tempSymbol_4);
          tempSymbol_3.append(tempSymbol_4);
          if (tempSymbol_4.accepted) {
            tempSymbol_3.length += tempSymbol_4.length;
            itemPosition += tempSymbol_4.length;
            // transform: ','
            Symbol tempSymbol_5 = createTerminalSymbol(words, itemPosition, ",", caret, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Category.another_filter_value", new Object[]{}), true);
            tempSymbol_3.append(tempSymbol_5);
            if (tempSymbol_5.accepted) {
              tempSymbol_3.length += tempSymbol_5.length;
              itemPosition += tempSymbol_5.length;
              // transform: !space?
              ASTNode tempSymbol_6 = punctuationParser.ruleoptSpace(words, itemPosition, caret);
              astNode.addChild(null, tempSymbol_6);
              tempSymbol_3.append(tempSymbol_6);
              if (tempSymbol_6.accepted) {
                tempSymbol_3.length += tempSymbol_6.length;
                itemPosition += tempSymbol_6.length;
                // transform: !CategoryValue
                CategoryValueASTNode tailSymbol = ruleCategoryValue(words, itemPosition, caret, contextProjects, fields);
                astNode.addChild("tail", tailSymbol);
                tempSymbol_3.append(tailSymbol);
                // The item's acceptance rests on its tail value alone, since the spaces and comma
                // before it have already matched.
                tempSymbol_3.accepted = tailSymbol.accepted;
                tempSymbol_3.length += tailSymbol.length;
              }
            }
          }
          tempSymbol_2.append(tempSymbol_3);
          // The failed item is appended, but its length is never added to tempSymbol_2, so the
          // repetition's length covers only complete items; in "a, b," the trailing comma is not
          // counted.
          if (!tempSymbol_3.accepted) {
            tempSymbol_1.append(tempSymbol_2);
            tempSymbol_1.accepted = tempSymbol_2.accepted;
            tempSymbol_1.length += tempSymbol_2.length;
            break;
          }
          tempSymbol_2.length += tempSymbol_3.length;
          repeatPosition += tempSymbol_3.length;
        }
      }
      tempSymbol_0.append(tempSymbol_1);
      tempSymbol_0.accepted = tempSymbol_1.accepted;
      tempSymbol_0.length += tempSymbol_1.length;
      astNode.setSymbol(words, tempSymbol_0);
    }
    fireNonTerminalExit("NamedAttributeEnd", astNode.accepted, words, inPosition, astNode.length);
    return astNode;
  }

  /*

    !CategoryValue = '-'? !CategoryField !ValueEnd !custom

  */
  public CategoryValueASTNode ruleCategoryValue(List<Word> words, int inPosition, int caret, Iterable<Entity> contextProjects, Iterable<BaseField> fields) {
    fireNonTerminalEnter("CategoryValue");
    CategoryValueASTNode astNode = new CategoryValueASTNode(CATEGORY_VALUE);
    // transform: '-'? !CategoryField !ValueEnd !custom
    {
      int position = inPosition;
      Symbol tempSymbol_0 = createConcatenationSymbol(position);
      // transform: '-'?
      Symbol tempSymbol_1 = createTerminalSymbol(words, position, "-", caret, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Category.exclude_value", new Object[]{}), false);
      // Wrapped as optional so a value without '-' still goes on to the field; tempSymbol_2.length
      // is then 0, which the pos test below relies on.
      Symbol tempSymbol_2 = createOptionalSymbol(position, tempSymbol_1);
      tempSymbol_0.append(tempSymbol_2);

      if (tempSymbol_2.accepted) {
        tempSymbol_0.length += tempSymbol_2.length;
        position += tempSymbol_2.length;
        // transform: !CategoryField
        CategoryFieldASTNode leftValueSymbol = ruleCategoryField(words, position, caret, contextProjects, fields);
        astNode.addChild("leftValue", leftValueSymbol);
        tempSymbol_0.append(leftValueSymbol);

        if (leftValueSymbol.accepted) {
          tempSymbol_0.length += leftValueSymbol.length;
          position += leftValueSymbol.length;
          // transform: !ValueEnd
          ASTNode rangeEndSymbol = ruleValueEnd(words, position, caret, contextProjects, fields);
          astNode.addChild("rangeEnd", rangeEndSymbol);
          tempSymbol_0.append(rangeEndSymbol);

          if (rangeEndSymbol.accepted) {
            tempSymbol_0.length += rangeEndSymbol.length;
            position += rangeEndSymbol.length;
            // transform: !custom
            Symbol tempSymbol_4 = createCustomSymbol(position);
            // the value is positive unless it starts with '-'
            astNode.pos = tempSymbol_2.length == 0;
            tempSymbol_0.append(tempSymbol_4);
            tempSymbol_0.accepted = tempSymbol_4.accepted;
            tempSymbol_0.length += tempSymbol_4.length;
          }
        }
      }
      astNode.setSymbol(words, tempSymbol_0);
    }
    fireNonTerminalExit("CategoryValue", astNode.accepted, words, inPosition, astNode.length);
    return astNode;
  }

  /*

    !ValueEnd = (!space? '..' !space? !CategoryField)?

  */
  public ASTNode ruleValueEnd(List<Word> words, int inPosition, int caret, Iterable<Entity> contextProjects, Iterable<BaseField> fields) {
    fireNonTerminalEnter("ValueEnd");
    ASTNode astNode = new ASTNode(VALUE_END);
    // transform: (!space? '..' !space? !CategoryField)?
    {
      int position = inPosition;
      Symbol tempSymbol_0 = createConcatenationSymbol(position);
      // transform: !space?
      ASTNode tempSymbol_1 = punctuationParser.ruleoptSpace(words, position, caret);
      astNode.addChild(null, tempSymbol_1);
      tempSymbol_0.append(tempSymbol_1);

      if (tempSymbol_1.accepted) {
        tempSymbol_0.length += tempSymbol_1.length;
        position += tempSymbol_1.length;
        // transform: '..'
        Symbol tempSymbol_2 = createTerminalSymbol(words, position, "..", caret, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Category.range_of_values", new Object[]{}), true);
        tempSymbol_0.append(tempSymbol_2);
        if (tempSymbol_2.accepted) {
          tempSymbol_0.length += tempSymbol_2.length;
          position += tempSymbol_2.length;
          // transform: !space?
          ASTNode tempSymbol_4 = punctuationParser.ruleoptSpace(words, position, caret);
          astNode.addChild(null, tempSymbol_4);
          tempSymbol_0.append(tempSymbol_4);
          // transform: !CategoryField
          if (tempSymbol_4.accepted) {
            tempSymbol_0.length += tempSymbol_4.length;
            position += tempSymbol_4.length;
            CategoryFieldASTNode rightValueSymbol = ruleCategoryField(words, position, caret, contextProjects, fields);
            astNode.addChild("rightValue", rightValueSymbol);
            tempSymbol_0.append(rightValueSymbol);
            // The range is accepted only if the right-hand field is accepted, so "a.." with
            // nothing after it fails the inner group.
            tempSymbol_0.accepted = rightValueSymbol.accepted;
            tempSymbol_0.length += rightValueSymbol.length;
          }
        }
      }
      // The optional wrapper starts at inPosition rather than the advanced position, so when no
      // range is present the node begins where ValueEnd was entered, not after a leading space.
      Symbol tempSymbol_6 = createOptionalSymbol(inPosition, tempSymbol_0);
      astNode.setSymbol(words, tempSymbol_6);
    }
    fireNonTerminalExit("ValueEnd", astNode.accepted, words, inPosition, astNode.length);
    return astNode;
  }

  /*

    !CategoryField = !Value !custom

  */
  public CategoryFieldASTNode ruleCategoryField(List<Word> words, int inPosition, int caret, Iterable<Entity> contextProjects, Iterable<BaseField> fields) {
    fireNonTerminalEnter("CategoryField");
    CategoryFieldASTNode astNode = new CategoryFieldASTNode(CATEGORY_FIELD);
    // transform: !Value !custom
    {
      int position = inPosition;
      Symbol tempSymbol_0 = createConcatenationSymbol(position);
      // transform: !Value
      ValueParser.ValueASTNode valueSymbol = valueParser.ruleValue(words, position, caret, getTreeKeys(fields), contextProjects, fields, catValuePredicate, SuggestProcessor.VALUE_PROCESSOR);
      astNode.addChild("value", valueSymbol);
      tempSymbol_0.append(valueSymbol);

      if (valueSymbol.accepted) {
        tempSymbol_0.length += valueSymbol.length;
        position += valueSymbol.length;
        // transform: !custom
        {
          Symbol tempSymbol_2 = createCustomSymbol(position);
          // A bad identifier is checked before emptiness, so an unknown name yields
          // UnknownCategoryValue even if it is empty. Either an error or field and fieldValues are
          // assigned, never both.
          if (valueSymbol.badIdentifier) {
            astNode.error = new UnknownCategoryValue(fields, valueSymbol.identifier, contextProjects);
          } else if (valueSymbol.length == 0 || isEmpty_3utffy_a0a0a0d0h0f(valueSymbol.identifier)) {
            astNode.error = new EmptyCategoryValue(fields);
          } else {
            astNode.field = valueSymbol.contextField;
            astNode.fieldValues = (List<IFieldValue>) valueSymbol.treeValues;
          }
          tempSymbol_0.append(tempSymbol_2);
          // Acceptance comes from the custom symbol and is not changed by the error branches, so
          // an accepted node can still carry an error.
          tempSymbol_0.accepted = tempSymbol_2.accepted;
          tempSymbol_0.length += tempSymbol_2.length;
        }
      }
      astNode.setSymbol(words, tempSymbol_0);
    }
    fireNonTerminalExit("CategoryField", astNode.accepted, words, inPosition, astNode.length);
    return astNode;
  }

  /**
   * Builds the union of every field's tree keys in first-seen order, dropping duplicates; fields
   * with keys [a, b] and [b, c] give a, b, c. No fields give an empty set.
   */
  private Iterable<String> getTreeKeys(Iterable<BaseField> fields) {
    Set<String> treeKeys = SetSequence.fromSet(new LinkedHashSet<String>());
    for (BaseField field : Sequence.fromIterable(fields)) {
      SetSequence.fromSet(treeKeys).addSequence(Sequence.fromIterable(field.getTreeKeys()));
    }
    return treeKeys;
  }

  /**
   * Returns the two sub-parsers whose rules this parser calls.
   */
  protected BaseParser[] getImportedParsers() {
    return new BaseParser[]{punctuationParser, valueParser};
  }

  /**
   * True for null or zero length only; a string of spaces counts as non-empty.
   */
  public static boolean isEmpty_3utffy_a0a0a0d0h0f(String str) {
    return str == null || str.length() == 0;
  }

  public static class CategoryValueASTNode extends ASTNode {
    /**
     * True when the value has no leading '-'; stays false if the rule did not reach its custom
     * step.
     */
    public boolean pos;

    public CategoryValueASTNode(ASTType astType) {
      super(astType);
    }
  }

  /**
   * field, fieldValues and error all stay null unless the value was accepted; after that, exactly
   * one outcome branch fills them in.
   */
  public static class CategoryFieldASTNode extends ASTNode {
    public BaseField field;
    public List<IFieldValue> fieldValues;
    public ParseError error;

    public CategoryFieldASTNode(ASTType astType) {
      super(astType);
    }
  }
}
