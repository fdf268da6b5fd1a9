/*
 * Recognizes the punctuation of the search query grammar: a space, an optional space, a position
 * that is neither a space nor the end of input, the localized "or" and "and" keywords, and the two
 * parentheses. Each rule runs the same steps: it signals entry, creates an ASTNode tagged with one
 * of the static type constants, builds a symbol for the input at inPosition, attaches it, and
 * signals exit with the node's acceptance and length. The keyword rules fetch their word and
 * second message from the "localizer" bean on every call, so the text they match follows the
 * localizer's current messages.
 */
package jetbrains.charisma.smartui.parser.search;

import java.util.List;

import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.parser.runtime.base.BaseParser;
import jetbrains.mps.parser.runtime.context.ASTNode;
import jetbrains.mps.parser.runtime.context.ASTType;
import jetbrains.mps.parser.runtime.context.Symbol;
import jetbrains.mps.parser.runtime.lexer.Word;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class PunctuationParser extends BaseParser {
  public PunctuationParser() {
  }
  @Override
  public ASTNode start(List<Word> inWords, int inPosition, int caret) {
    ASTNode out;
    // start tries only the space rule; the other rules are public entry points that start never
    // calls.
    out = rulespace(inWords, inPosition, caret);
    return out;
  }
  public ASTNode rulespace(List<Word> inWords, int inPosition, int primaryCaret) {
    {
      fireNonTerminalEnter("space");
      ASTNode result = new ASTNode(SPACE );
      // The final false is shared with the left parenthesis, while or, and and the right
      // parenthesis pass true.
      Symbol symbol_0 = createTerminalSymbol(inWords, inPosition, " ", primaryCaret, "", false);
      result.setSymbol(inWords, symbol_0);
      fireNonTerminalExit("space", result.accepted, inWords, inPosition, result.length);
      return result;
    }
  }
  public ASTNode ruleoptSpace(List<Word> inWords, int inPosition, int primaryCaret) {
    {
      fireNonTerminalEnter("optSpace");
      ASTNode result = new ASTNode(OPT_SPACE );
      Symbol symbol_0 = createTerminalSymbol(inWords, inPosition, " ", primaryCaret, "", false);
      // The same space terminal as rulespace is built, but it is passed through
      // createOptionalSymbol at inPosition before it is attached.
      Symbol nodeSymbol_0 = createOptionalSymbol(inPosition, symbol_0);
      result.setSymbol(inWords, nodeSymbol_0);
      fireNonTerminalExit("optSpace", result.accepted, inWords, inPosition, result.length);
      return result;
    }
  }
  public ASTNode rulenoSpaceNoEof(List<Word> inWords, int inPosition, int primaryCaret) {
    {
      fireNonTerminalEnter("noSpaceNoEof");
      ASTNode result = new ASTNode(NO_SPACE_NO_EOF );
      // No terminal text is matched here; the custom symbol's accepted flag is set by hand on the
      // next line.
      Symbol nodeSymbol_0 = createCustomSymbol(inPosition);
      // The rule accepts whenever primaryCaret is zero or more; otherwise it needs a word at the
      // symbol's position that is not of type SPACE. For example, with words [a, SPACE] and caret
      // -1, position 1 is rejected as a space and position 2 is rejected because it is not below
      // the count of 2.
      nodeSymbol_0.accepted = primaryCaret >= 0 || (nodeSymbol_0.position <ListSequence.fromList(inWords).count() && ListSequence.fromList(inWords).getElement(nodeSymbol_0.position).getType() != Word.Type.SPACE);
      result.setSymbol(inWords, nodeSymbol_0);
      fireNonTerminalExit("noSpaceNoEof", result.accepted, inWords, inPosition, result.length);
      return result;
    }
  }
  public ASTNode ruleor(List<Word> inWords, int inPosition, int primaryCaret) {
    {
      fireNonTerminalEnter("or");
      ASTNode result = new ASTNode(OR );
      // The first localized message is the text to match; the second fills the slot where
      // rulespace passes an empty string.
      Symbol symbol_0 = createTerminalSymbol(inWords, inPosition, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("parser.punctuation.or"), primaryCaret, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Punctuation.add_alternative"),true );
      result.setSymbol(inWords, symbol_0);
      fireNonTerminalExit("or", result.accepted, inWords, inPosition, result.length);
      // Style and atom flags are set after fireNonTerminalExit, so exit listeners see the node
      // before these two calls.
      result.setStyle("keyword");
      result.setAtom(true, false);
      return result;
    }
  }
  public ASTNode ruleand(List<Word> inWords, int inPosition, int primaryCaret) {
    {
      fireNonTerminalEnter("and");
      ASTNode result = new ASTNode(AND );
      Symbol symbol_0 = createTerminalSymbol(inWords, inPosition, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("parser.punctuation.and"), primaryCaret, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Punctuation.add_filter"),true );
      result.setSymbol(inWords, symbol_0);
      fireNonTerminalExit("and", result.accepted, inWords, inPosition, result.length);
      result.setStyle("keyword");
      result.setAtom(true, false);
      return result;
    }
  }
  public ASTNode ruleleftParenthesis(List<Word> inWords, int inPosition, int primaryCaret) {
    {
      fireNonTerminalEnter("leftParenthesis");
      ASTNode result = new ASTNode(LEFT_PARENTHESIS );
      // Unlike the keyword rules, the parentheses match fixed text and get no style; only the hint
      // message is localized.
      Symbol symbol_0 = createTerminalSymbol(inWords, inPosition, "(", primaryCaret, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Punctuation.open_block"), false);
      result.setSymbol(inWords, symbol_0);
      fireNonTerminalExit("leftParenthesis", result.accepted, inWords, inPosition, result.length);
      result.setAtom(true, true);
      return result;
    }
  }
  public ASTNode rulerightParenthesis(List<Word> inWords, int inPosition, int primaryCaret) {
    {
      fireNonTerminalEnter("rightParenthesis");
      ASTNode result = new ASTNode(RIGHT_PARENTHESIS );
      Symbol symbol_0 = createTerminalSymbol(inWords, inPosition, ")", primaryCaret, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Punctuation.close_block"),true );
      result.setSymbol(inWords, symbol_0);
      fireNonTerminalExit("rightParenthesis", result.accepted, inWords, inPosition, result.length);
      result.setAtom(true, true);
      return result;
    }
  }

  /**
   * One type tag per rule; each rule builds its result node with the matching constant.
   */
  public final static ASTType<ASTNode> SPACE = new ASTType<ASTNode>("SPACE");
  public final static ASTType<ASTNode> OPT_SPACE = new ASTType<ASTNode>("OPT_SPACE");
  public final static ASTType<ASTNode> NO_SPACE_NO_EOF = new ASTType<ASTNode>("NO_SPACE_NO_EOF");
  public final static ASTType<ASTNode> OR = new ASTType<ASTNode>("OR");
  public final static ASTType<ASTNode> AND = new ASTType<ASTNode>("AND");
  public final static ASTType<ASTNode> LEFT_PARENTHESIS = new ASTType<ASTNode>("LEFT_PARENTHESIS");
  public final static ASTType<ASTNode> RIGHT_PARENTHESIS = new ASTType<ASTNode>("RIGHT_PARENTHESIS");

}
