/*
 * Recursive-descent grammar rules for the predefined search clauses. These are comma-separated
 * sort lists, whose items are a field value optionally followed by an ascending or descending
 * keyword, and comma-separated "has" lists, whose items are a field value with an optional leading
 * minus. Each rule creates a typed AST node and combines concatenation, optional, alternation and
 * transitive symbols from the base parser. It then hands the final symbol to the node with
 * setSymbol before reporting the node's accepted flag and length on exit. Whitespace and field
 * values are delegated to the two injected parsers, which are also exposed as imported parsers.
 */
package jetbrains.charisma.smartui.parser.search;

import java.util.List;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldNode;
import jetbrains.charisma.smartui.parser.searchRequest.ParseError;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.parser.runtime.base.BaseParser;
import jetbrains.mps.parser.runtime.context.ASTNode;
import jetbrains.mps.parser.runtime.context.ASTType;
import jetbrains.mps.parser.runtime.context.Symbol;
import jetbrains.mps.parser.runtime.lexer.Word;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class PredefinedParser extends BaseParser {

  /**
   * Node types for each rule; the three list-level and start types use plain ASTNode, while the
   * item-level types carry subclasses that hold the resolved field, direction or error.
   */
  public static final ASTType<ASTNode> S = new ASTType("S");
  public static final ASTType<ASTNode> SORT_END = new ASTType("SORT_END");
  public static final ASTType<ASTNode> HAS_END = new ASTType("HAS_END");
  public static final ASTType<SortPairASTNode> SORT_PAIR = new ASTType("SORT_PAIR");
  public static final ASTType<SortDirASTNode> SORT_DIR = new ASTType("SORT_DIR");
  public static final ASTType<HasFieldASTNode> HAS_FIELD = new ASTType("HAS_FIELD");

  /**
   * Injected collaborators: one supplies optional whitespace between list items and before a
   * direction, the other resolves field names against prefix-tree keys.
   */
  private final PunctuationParser ip_Punctuation;
  private final ValueParser ip_Value;

  public PredefinedParser(PunctuationParser ip_Punctuation_PrmDI, ValueParser ip_Value_PrmDI) {
    this.ip_Punctuation = ip_Punctuation_PrmDI;
    this.ip_Value = ip_Value_PrmDI;
  }

  @Override
  public ASTNode start(List<Word> words, int inPosition, int caret) {
    // The entry rule only matches the end-of-input symbol, so the list rules below are reached by
    // calling them directly rather than through start.
    ASTNode out = ruleS(words, inPosition, caret);
    return out;
  }

  /**
   * The caret is not used here; the result depends only on what createEofSymbol yields at
   * inPosition.
   */
  public ASTNode ruleS(List<Word> words, int inPosition, int caret) {
    fireNonTerminalEnter("S");
    ASTNode astNode = new ASTNode(S);
    // EOF
    Symbol eofSymbol = createEofSymbol(words, inPosition);
    astNode.setSymbol(words, eofSymbol);
    fireNonTerminalExit("S", astNode.accepted, words, inPosition, astNode.length);
    return astNode;
  }

  /**
   * Parses one SortPair, then repeatedly tries the separator-plus-pair group until an attempt
   * fails. For example, on "votes desc, priority" the head covers "votes desc", one loop item
   * covers ", priority", and the next attempt fails because no comma follows. The total length is
   * head plus that one item.
   */
  public ASTNode ruleSortEnd(List<Word> words, int inPosition, int caret) {
    fireNonTerminalEnter("SortEnd");
    ASTNode astNode = new ASTNode(SORT_END);
    // SortPair (optSpace ',' optSpace SortPair)*
    int concatPosition = inPosition;
    Symbol concatSymbol = createConcatenationSymbol(concatPosition);
    SortPairASTNode headSymbol = ruleSortPair(words, concatPosition, caret);
    astNode.addChild("head", headSymbol);
    concatSymbol.append(headSymbol);
    // Separators are only tried after an accepted head; otherwise the concatenation holds just the
    // failed head.
    if (headSymbol.accepted) {
      concatSymbol.length += headSymbol.length;
      concatPosition += headSymbol.length;
      int trPosition = concatPosition;
      Symbol transitiveSymbol = createTransitiveSymbol(trPosition);
      while (true) {
        int itemPosition = trPosition;
        Symbol itemSymbol = createConcatenationSymbol(itemPosition);
        // Each attempt starts at trPosition, which only moves past accepted items, so a partial
        // match such as a trailing comma with no field does not advance the position. Children are
        // still added for every attempted step, including the attempt that ends the loop.
        ASTNode leadingSpace = ip_Punctuation.ruleoptSpace(words, itemPosition, caret);
        astNode.addChild(null, leadingSpace);
        itemSymbol.append(leadingSpace);
        if (leadingSpace.accepted) {
          itemSymbol.length += leadingSpace.length;
          itemPosition += leadingSpace.length;
          // The localized message is attached to the comma terminal so it can be offered as a hint
          // for continuing the sort list.
          Symbol cSymbol = createTerminalSymbol(words, itemPosition, ",", caret, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Predefined.another_sort_field", new Object[0]), true);
          itemSymbol.append(cSymbol);
          if (cSymbol.accepted) {
            itemSymbol.length += cSymbol.length;
            itemPosition += cSymbol.length;
            ASTNode trailingSpace = ip_Punctuation.ruleoptSpace(words, itemPosition, caret);
            astNode.addChild(null, trailingSpace);
            itemSymbol.append(trailingSpace);
            if (trailingSpace.accepted) {
              itemSymbol.length += trailingSpace.length;
              itemPosition += trailingSpace.length;
              SortPairASTNode tailSymbol = ruleSortPair(words, itemPosition, caret);
              astNode.addChild("tail", tailSymbol);
              itemSymbol.append(tailSymbol);
              // Only the tail decides whether the whole separator group is accepted; the earlier
              // steps just gate whether the next step is tried.
              itemSymbol.accepted = tailSymbol.accepted;
              itemSymbol.length += tailSymbol.length;
            }
          }
        }
        transitiveSymbol.append(itemSymbol);
        // The first failing item ends the loop, and the list's acceptance and extra length come
        // from the transitive symbol built from the accepted items only.
        if (!(itemSymbol.accepted)) {
          concatSymbol.append(transitiveSymbol);
          concatSymbol.accepted = transitiveSymbol.accepted;
          concatSymbol.length += transitiveSymbol.length;
          break;
        }
        // Adding only accepted item lengths keeps the transitive symbol's length equal to the text
        // actually consumed after the head.
        transitiveSymbol.length += itemSymbol.length;
        trPosition += itemSymbol.length;
      }
    }
    astNode.setSymbol(words, concatSymbol);
    fireNonTerminalExit("SortEnd", astNode.accepted, words, inPosition, astNode.length);
    return astNode;
  }

  /**
   * Same loop structure as ruleSortEnd, but items are HasField nodes. contextProjects is passed
   * unchanged to every item, and through it to the value parser, so field lookup can take those
   * projects into account.
   */
  public ASTNode ruleHasEnd(List<Word> words, int inPosition, int caret, Iterable<Entity> contextProjects) {
    fireNonTerminalEnter("HasEnd");
    ASTNode astNode = new ASTNode(HAS_END);
    // HasField (optSpace ',' optSpace HasField)*
    int concatPosition = inPosition;
    Symbol concatSymbol = createConcatenationSymbol(concatPosition);
    HasFieldASTNode headSymbol = ruleHasField(words, concatPosition, caret, contextProjects);
    astNode.addChild("head", headSymbol);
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
        astNode.addChild(null, leadingSpace);
        itemSymbol.append(leadingSpace);
        if (leadingSpace.accepted) {
          itemSymbol.length += leadingSpace.length;
          itemPosition += leadingSpace.length;
          // A separate localized hint is used here so suggestions after a comma describe adding
          // another "has" field rather than another sort field.
          Symbol cSymbol = createTerminalSymbol(words, itemPosition, ",", caret, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Predefined.has_another_field", new Object[0]), true);
          itemSymbol.append(cSymbol);
          if (cSymbol.accepted) {
            itemSymbol.length += cSymbol.length;
            itemPosition += cSymbol.length;
            ASTNode trailingSpace = ip_Punctuation.ruleoptSpace(words, itemPosition, caret);
            astNode.addChild(null, trailingSpace);
            itemSymbol.append(trailingSpace);
            if (trailingSpace.accepted) {
              itemSymbol.length += trailingSpace.length;
              itemPosition += trailingSpace.length;
              HasFieldASTNode tailSymbol = ruleHasField(words, itemPosition, caret, contextProjects);
              astNode.addChild("tail", tailSymbol);
              itemSymbol.append(tailSymbol);
              itemSymbol.accepted = tailSymbol.accepted;
              itemSymbol.length += tailSymbol.length;
            }
          }
        }
        transitiveSymbol.append(itemSymbol);
        if (!(itemSymbol.accepted)) {
          concatSymbol.append(transitiveSymbol);
          concatSymbol.accepted = transitiveSymbol.accepted;
          concatSymbol.length += transitiveSymbol.length;
          break;
        }
        transitiveSymbol.length += itemSymbol.length;
        trPosition += itemSymbol.length;
      }
    }
    astNode.setSymbol(words, concatSymbol);
    fireNonTerminalExit("HasEnd", astNode.accepted, words, inPosition, astNode.length);
    return astNode;
  }

  /**
   * Resolves the value against the sort-by tree keys with the sort category predicate and
   * sort-field suggest processor. It then records either an error or the resolved field, and
   * finally tries an optional direction.
   */
  public SortPairASTNode ruleSortPair(List<Word> words, int inPosition, int caret) {
    fireNonTerminalEnter("SortPair");
    SortPairASTNode astNode = new SortPairASTNode(SORT_PAIR);
    // value (optSpace SortDir)?
    int concatPosition = inPosition;
    Symbol concatSymbol = createConcatenationSymbol(concatPosition);
    ValueParser.ValueASTNode valueSymbol = ip_Value.ruleValue(words, concatPosition, caret, PredefinedField.SORT_BY.getTreeKeys(), null, null, SortCategoryPredicate.get(), SuggestProcessor.SORT_FIELD_PROCESSOR);
    astNode.addChild("value", valueSymbol);
    concatSymbol.append(valueSymbol);
    if (valueSymbol.accepted) {
      concatSymbol.length += valueSymbol.length;
      concatPosition += valueSymbol.length;
      Symbol customSymbol = createCustomSymbol(concatPosition);
      // The checks run in a fixed order, so at most one of error and field is set. An unknown
      // identifier wins first and is passed as the message argument, then an empty value, then the
      // first tree value. An error does not reject the pair; parsing continues to the direction.
      if (valueSymbol.badIdentifier) {
        astNode.error = new ParseError(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Predefined.Can_t_sort_by_{0}", new Object[]{valueSymbol.identifier}));
      } else if (valueSymbol.length == 0) {
        astNode.error = new ParseError(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Predefined.Sort_field_is_expected", new Object[0]));
      } else if (ListSequence.fromList(valueSymbol.treeValues).isNotEmpty()) {
        // Only the first tree value is used, and it is cast to BaseFieldNode to read its field. If
        // treeValues is empty and no error applies, field stays null.
        astNode.field = ((BaseFieldNode) ListSequence.fromList(valueSymbol.treeValues).first()).getField();
      }
      concatSymbol.append(customSymbol);
      // The direction is tried only after the custom symbol following the value is accepted.
      if (customSymbol.accepted) {
        concatSymbol.length += customSymbol.length;
        concatPosition += customSymbol.length;
        // optional sort direction
        int dirPosition = concatPosition;
        Symbol dirConcatSymbol = createConcatenationSymbol(dirPosition);
        // The space and direction are tried from the same position as the optional group, so a
        // missing direction contributes nothing to concatPosition.
        ASTNode spaceSymbol = ip_Punctuation.ruleoptSpace(words, dirPosition, caret);
        astNode.addChild(null, spaceSymbol);
        dirConcatSymbol.append(spaceSymbol);
        if (spaceSymbol.accepted) {
          dirConcatSymbol.length += spaceSymbol.length;
          dirPosition += spaceSymbol.length;
          SortDirASTNode dSymbol = ruleSortDir(words, dirPosition, caret);
          astNode.addChild("d", dSymbol);
          dirConcatSymbol.append(dSymbol);
          dirConcatSymbol.accepted = dSymbol.accepted;
          dirConcatSymbol.length += dSymbol.length;
        }
        // The space-plus-direction group is wrapped as optional, so the pair's acceptance and
        // added length come from the optional wrapper rather than directly from the direction
        // attempt.
        Symbol optionalSymbol = createOptionalSymbol(concatPosition, dirConcatSymbol);
        concatSymbol.append(optionalSymbol);
        concatSymbol.accepted = optionalSymbol.accepted;
        concatSymbol.length += optionalSymbol.length;
      }
    }
    astNode.setSymbol(words, concatSymbol);
    fireNonTerminalExit("SortPair", astNode.accepted, words, inPosition, astNode.length);
    return astNode;
  }

  /**
   * Tries the localized ascending keyword first and the descending keyword second, both starting
   * at inPosition. Because the keywords come from the localizer, the accepted words depend on the
   * active locale. The node is styled as a keyword after the exit event fires.
   */
  public SortDirASTNode ruleSortDir(List<Word> words, int inPosition, int caret) {
    fireNonTerminalEnter("SortDir");
    SortDirASTNode astNode = new SortDirASTNode(SORT_DIR);
    // 'asc' | 'desc'
    Symbol alterSymbol = createAlternationSymbol(inPosition);
    if (!(alterSymbol.accepted)) {
      int ascPosition = inPosition;
      Symbol ascConcatSymbol = createConcatenationSymbol(ascPosition);
      Symbol aSymbol = createTerminalSymbol(words, ascPosition, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("predefinedParser.asc", new Object[0]), caret, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Predefined.ascending_order", new Object[0]), true);
      ascConcatSymbol.append(aSymbol);
      if (aSymbol.accepted) {
        ascConcatSymbol.length += aSymbol.length;
        ascPosition += aSymbol.length;
        Symbol ascCustomSymbol = createCustomSymbol(ascPosition);
        // asc is set only on the ascending branch, so it stays false both after a descending match
        // and when neither keyword matches.
        astNode.asc = true;
        ascConcatSymbol.append(ascCustomSymbol);
        ascConcatSymbol.accepted = ascCustomSymbol.accepted;
        ascConcatSymbol.length += ascCustomSymbol.length;
      }
      alterSymbol.accepted = ascConcatSymbol.accepted;
      alterSymbol.append(ascConcatSymbol);
      if (ascConcatSymbol.accepted) {
        // The alternation's length is assigned rather than added, so it equals the length of the
        // single branch that matched.
        alterSymbol.length = ascConcatSymbol.length;
      }
    }
    // The descending branch runs only when the ascending branch did not accept, and it restarts
    // from inPosition instead of continuing after the failed attempt.
    if (!(alterSymbol.accepted)) {
      int descPosition = inPosition;
      Symbol descConcatSymbol = createConcatenationSymbol(descPosition);
      Symbol dSymbol = createTerminalSymbol(words, descPosition, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("predefinedParser.desc", new Object[0]), caret, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Predefined.descending_order", new Object[0]), true);
      descConcatSymbol.append(dSymbol);
      if (dSymbol.accepted) {
        descConcatSymbol.length += dSymbol.length;
        descPosition += dSymbol.length;
        Symbol descCustomSymbol = createCustomSymbol(descPosition);
        astNode.asc = false;
        descConcatSymbol.append(descCustomSymbol);
        descConcatSymbol.accepted = descCustomSymbol.accepted;
        descConcatSymbol.length += descCustomSymbol.length;
      }
      alterSymbol.accepted = descConcatSymbol.accepted;
      alterSymbol.append(descConcatSymbol);
      if (descConcatSymbol.accepted) {
        alterSymbol.length = descConcatSymbol.length;
      }
    }
    astNode.setSymbol(words, alterSymbol);
    fireNonTerminalExit("SortDir", astNode.accepted, words, inPosition, astNode.length);
    astNode.setStyle("keyword");
    return astNode;
  }

  /**
   * An optional "-" is followed by a value resolved against the "has" tree keys, using
   * contextProjects, the "has" category predicate and the has-field suggest processor.
   */
  public HasFieldASTNode ruleHasField(List<Word> words, int inPosition, int caret, Iterable<Entity> contextProjects) {
    fireNonTerminalEnter("HasField");
    HasFieldASTNode astNode = new HasFieldASTNode(HAS_FIELD);
    // "-"? value
    int concatPosition = inPosition;
    Symbol concatSymbol = createConcatenationSymbol(concatPosition);
    Symbol minusSymbol = createTerminalSymbol(words, concatPosition, "-", caret, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Predefined.has_no_field", new Object[0]), false);
    Symbol mSymbol = createOptionalSymbol(concatPosition, minusSymbol);
    concatSymbol.append(mSymbol);
    // The minus is wrapped as optional, so the value is still parsed when no "-" is present. In
    // that case mSymbol has zero length and the value starts at inPosition.
    if (mSymbol.accepted) {
      concatSymbol.length += mSymbol.length;
      concatPosition += mSymbol.length;
      ValueParser.ValueASTNode valueSymbol = ip_Value.ruleValue(words, concatPosition, caret, PredefinedField.HAS.getTreeKeys(), contextProjects, null, HasCategoryPredicate.get(), SuggestProcessor.HAS_FIELD_PROCESSOR);
      astNode.addChild("value", valueSymbol);
      concatSymbol.append(valueSymbol);
      if (valueSymbol.accepted) {
        concatSymbol.length += valueSymbol.length;
        concatPosition += valueSymbol.length;
        Symbol customSymbol = createCustomSymbol(concatPosition);
        // no leading "-" means the field must be present
        astNode.pos = mSymbol.length == 0;
        // Same precedence as in ruleSortPair: an unknown identifier, then an empty value, then the
        // first tree value's field. pos, error and field are only assigned once the value itself
        // is accepted.
        if (valueSymbol.badIdentifier) {
          astNode.error = new ParseError(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Predefined.Can_t_find_by_has", new Object[]{valueSymbol.identifier}));
        } else if (valueSymbol.length == 0) {
          astNode.error = new ParseError(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Predefined.Field_name_is_expected", new Object[0]));
        } else if (ListSequence.fromList(valueSymbol.treeValues).isNotEmpty()) {
          astNode.field = ((BaseFieldNode) ListSequence.fromList(valueSymbol.treeValues).first()).getField();
        }
        concatSymbol.append(customSymbol);
        concatSymbol.accepted = customSymbol.accepted;
        concatSymbol.length += customSymbol.length;
      }
    }
    astNode.setSymbol(words, concatSymbol);
    fireNonTerminalExit("HasField", astNode.accepted, words, inPosition, astNode.length);
    return astNode;
  }

  /**
   * Returns both injected parsers so the base parser can treat their rules as part of this
   * grammar.
   */
  protected BaseParser[] getImportedParsers() {
    return new BaseParser[]{ip_Punctuation, ip_Value};
  }

  /**
   * Result of one sort item. field holds the resolved field, or error holds the reason it could
   * not be resolved; the direction is found in the child named "d", if any.
   */
  public static class SortPairASTNode extends ASTNode {
    public SortPairASTNode(ASTType type) {
      super(type);
    }

    public BaseField field;
    public ParseError error;
  }

  /**
   * asc is true only when the ascending keyword matched.
   */
  public static class SortDirASTNode extends ASTNode {
    public SortDirASTNode(ASTType type) {
      super(type);
    }

    public boolean asc;
  }

  /**
   * Result of one "has" item; pos is false when the item began with "-", meaning the field must be
   * absent. field and error follow the same at-most-one rule as in SortPairASTNode.
   */
  public static class HasFieldASTNode extends ASTNode {
    public HasFieldASTNode(ASTType type) {
      super(type);
    }

    public BaseField field;
    public boolean pos;
    public ParseError error;
  }
}
