/*
 * Parses search-box phrases in three forms: double-quoted text, a dash followed by quoted text,
 * and free text that starts with a tree suggestion from the imported TreeSearchParser. Each rule
 * builds a concatenation symbol one step at a time. Every child symbol is appended to it, and the
 * position moves forward by that child's length. The first rejected step stores the partial symbol
 * on the AST node, fires the exit event, sets the style and returns, so a rejected node still
 * carries whatever was matched. Nodes that reach the final step record the matched words in
 * queryWord, which TextSearchAnalyzer reads back after checking the node type constants.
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
import jetbrains.mps.parser.runtime.prefixTree.IPredicate;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class TextParser extends BaseParser {

  /**
   * Passed unchanged to the tree suggestion at the start of every free-text rule.
   */
  private Iterable<String> aloneValues;

  /**
   * The TreeSearchParser given here is the one ruleText delegates to and the one
   * getImportedParsers reports.
   */
  public TextParser(TreeSearchParser ipTreeSearch, Iterable<String> aloneValues) {
    super();
    this.aloneValues = aloneValues;
    this.ip_TreeSearch = ipTreeSearch;
  }

  /**
   * Type tag that TextSearchAnalyzer tests with hasType to choose quoted-text handling.
   */
  public static final ASTType<QuotedTextASTNode> QUOTED_TEXT = new ASTType("QUOTED_TEXT");

  /**
   * Only the quoted-text rule is tried from this entry point; negative and free text are not
   * reached through start.
   */
  public @Override
  QuotedTextASTNode start(List<Word> words, int inPosition, int caret) {
    QuotedTextASTNode out = ruleQuotedText(words, inPosition, caret);

    return out;
  }

  /**
   * Matches an opening quote, then any run of words up to the next quote, then a closing quote or
   * end of input, so an unfinished phrase at the end of the input still parses. Each quote
   * terminal also gets its own localized message.
   */
  public QuotedTextASTNode ruleQuotedText(List<Word> words, int inPosition, int caret) {
    fireNonTerminalEnter("QuotedText");
    QuotedTextASTNode astNode = new QuotedTextASTNode(QUOTED_TEXT);
    int concatPosition = inPosition;
    Symbol concatSymbol = createConcatenationSymbol(concatPosition);
    {
      Symbol openQuoteSymbol = createTerminalSymbol(words, concatPosition, "\"", caret, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Text.search_phrase", new Object[0]), false);
      concatSymbol.append(openQuoteSymbol);
      if (openQuoteSymbol.accepted) {
        concatSymbol.length += openQuoteSymbol.length;
        concatPosition += openQuoteSymbol.length;
      } else {
        astNode.setSymbol(words, concatSymbol);
        fireNonTerminalExit("QuotedText", astNode.accepted, words, inPosition, astNode.length);
        astNode.setStyle("string");
        return astNode;
      }
    }
    Symbol contentSymbol;
    {
      int contentPosition = concatPosition;
      contentSymbol = createTransitiveSymbol(contentPosition);
      // Consumes one word per pass until createExceptSymbol rejects the word at contentPosition,
      // which the excluded list makes happen at a quote. The loop itself never rejects; acceptance
      // of the run is left to the transitive symbol.
      while (true) {
        Symbol exceptSymbol = createExceptSymbol(words, contentPosition, new String[]{"\"", null});
        contentSymbol.append(exceptSymbol);
        if (exceptSymbol.accepted) {
          contentSymbol.length += exceptSymbol.length;
          contentPosition += exceptSymbol.length;
        } else {
          break;
        }
      }
      concatSymbol.append(contentSymbol);
      if (contentSymbol.accepted) {
        concatSymbol.length += contentSymbol.length;
        concatPosition += contentSymbol.length;
      } else {
        astNode.setSymbol(words, concatSymbol);
        fireNonTerminalExit("QuotedText", astNode.accepted, words, inPosition, astNode.length);
        astNode.setStyle("string");
        return astNode;
      }
    }
    Symbol endSymbol;
    {
      // Alternation of closing quote or end of input; each branch is tried only while nothing has
      // been accepted yet, so the closing quote wins when both could match.
      endSymbol = createAlternationSymbol(concatPosition);
      if (!(endSymbol.accepted)) {
        Symbol closeQuoteSymbol = createTerminalSymbol(words, concatPosition, "\"", caret, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Text.end_phrase", new Object[0]), true);
        endSymbol.accepted = closeQuoteSymbol.accepted;
        endSymbol.append(closeQuoteSymbol);
        if (closeQuoteSymbol.accepted) {
          endSymbol.length = closeQuoteSymbol.length;
        }
      }
      // Reached when no closing quote follows the content, for example when the input ends inside
      // the phrase.
      if (!(endSymbol.accepted)) {
        Symbol eofSymbol = createEofSymbol(words, concatPosition);
        endSymbol.accepted = eofSymbol.accepted;
        endSymbol.append(eofSymbol);
        if (eofSymbol.accepted) {
          endSymbol.length = eofSymbol.length;
        }
      }
      concatSymbol.append(endSymbol);
      if (endSymbol.accepted) {
        concatSymbol.length += endSymbol.length;
        concatPosition += endSymbol.length;
      } else {
        astNode.setSymbol(words, concatSymbol);
        fireNonTerminalExit("QuotedText", astNode.accepted, words, inPosition, astNode.length);
        astNode.setStyle("string");
        return astNode;
      }
    }
    {
      Symbol customSymbol = createCustomSymbol(concatPosition);
      // Suggestions stop when the end alternative consumed no words.
      customSymbol.stopSuggest = endSymbol.length == 0;
      // The content run spans contentSymbol.position to position + length - 1. For example, with
      // the opening quote at 3 and two content words, the words at 4 and 5 form queryWord, without
      // the quotes.
      astNode.queryWord = Word.toString(words, contentSymbol.position, contentSymbol.position + contentSymbol.length - 1);
      concatSymbol.append(customSymbol);
      concatSymbol.accepted = customSymbol.accepted;
      concatSymbol.length += customSymbol.length;
    }
    astNode.setSymbol(words, concatSymbol);
    fireNonTerminalExit("QuotedText", astNode.accepted, words, inPosition, astNode.length);
    astNode.setStyle("string");
    return astNode;
  }

  public static final ASTType<ASTNode> NEGATIVE_TEXT = new ASTType("NEGATIVE_TEXT");

  /**
   * Matches a dash directly followed by quoted text; the dash terminal has an empty message. The
   * nested quoted node is stored under the child name quotedText, which TextSearchAnalyzer looks
   * up to read the phrase.
   */
  public ASTNode ruleNegativeText(List<Word> words, int inPosition, int caret) {
    fireNonTerminalEnter("NegativeText");
    ASTNode astNode = new ASTNode(NEGATIVE_TEXT);
    int concatPosition = inPosition;
    Symbol concatSymbol = createConcatenationSymbol(concatPosition);
    {
      Symbol dashSymbol = createTerminalSymbol(words, concatPosition, "-", caret, "", false);
      concatSymbol.append(dashSymbol);
      if (dashSymbol.accepted) {
        concatSymbol.length += dashSymbol.length;
        concatPosition += dashSymbol.length;
      } else {
        astNode.setSymbol(words, concatSymbol);
        fireNonTerminalExit("NegativeText", astNode.accepted, words, inPosition, astNode.length);
        astNode.setStyle("string");
        return astNode;
      }
    }
    {
      QuotedTextASTNode quotedTextSymbol = ruleQuotedText(words, concatPosition, caret);
      astNode.addChild("quotedText", quotedTextSymbol);
      concatSymbol.append(quotedTextSymbol);
      // Acceptance comes entirely from the quoted rule, so a dash without a following quoted
      // phrase leaves this node rejected.
      concatSymbol.accepted = quotedTextSymbol.accepted;
      concatSymbol.length += quotedTextSymbol.length;
    }
    astNode.setSymbol(words, concatSymbol);
    fireNonTerminalExit("NegativeText", astNode.accepted, words, inPosition, astNode.length);
    astNode.setStyle("string");
    return astNode;
  }

  public static final ASTType<TextASTNode> TEXT = new ASTType("TEXT");

  /**
   * Matches free text: a tree suggestion over aloneValues filtered by p, then one head word, then
   * every following word up to a space or parenthesis. The head may not be the localized or/and
   * keyword, a space or a parenthesis, so a bare keyword is not taken as text. Later words of the
   * same run may be or/and.
   */
  public TextASTNode ruleText(List<Word> words, int inPosition, int caret, IPredicate p) {
    fireNonTerminalEnter("Text");
    TextASTNode astNode = new TextASTNode(TEXT);
    int concatPosition = inPosition;
    Symbol concatSymbol = createConcatenationSymbol(concatPosition);
    {
      // Delegates to the imported parser. If it rejects, the rule returns at once and no head word
      // is read.
      ASTNode treeSearchSymbol = ip_TreeSearch.ruleTreeSuggest(words, concatPosition, caret, aloneValues, p, SuggestProcessor.TEXT_ALONE_VALUE_PROCESSOR);
      astNode.addChild(null, treeSearchSymbol);
      concatSymbol.append(treeSearchSymbol);
      if (treeSearchSymbol.accepted) {
        concatSymbol.length += treeSearchSymbol.length;
        concatPosition += treeSearchSymbol.length;
      } else {
        astNode.setSymbol(words, concatSymbol);
        fireNonTerminalExit("Text", astNode.accepted, words, inPosition, astNode.length);
        astNode.setStyle("string");
        astNode.setAtom(true, false);
        return astNode;
      }
    }
    Symbol headSymbol;
    {
      headSymbol = createExceptSymbol(words, concatPosition, new String[]{null, " ", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("parser.punctuation.or", new Object[0]), ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("parser.punctuation.and", new Object[0]), "(", ")"});
      concatSymbol.append(headSymbol);
      if (headSymbol.accepted) {
        concatSymbol.length += headSymbol.length;
        concatPosition += headSymbol.length;
      } else {
        astNode.setSymbol(words, concatSymbol);
        fireNonTerminalExit("Text", astNode.accepted, words, inPosition, astNode.length);
        astNode.setStyle("string");
        astNode.setAtom(true, false);
        return astNode;
      }
    }
    {
      int tailPosition = concatPosition;
      Symbol tailSymbol = createTransitiveSymbol(tailPosition);
      while (true) {
        // The tail excludes only null, space and parentheses, so the run ends at the first space
        // or parenthesis.
        Symbol symbol = createExceptSymbol(words, tailPosition, new String[]{null, " ", "(", ")"});
        tailSymbol.append(symbol);
        if (symbol.accepted) {
          tailSymbol.length += symbol.length;
          tailPosition += symbol.length;
        } else {
          break;
        }
      }
      concatSymbol.append(tailSymbol);
      if (tailSymbol.accepted) {
        concatSymbol.length += tailSymbol.length;
        concatPosition += tailSymbol.length;
      } else {
        astNode.setSymbol(words, concatSymbol);
        fireNonTerminalExit("Text", astNode.accepted, words, inPosition, astNode.length);
        astNode.setStyle("string");
        astNode.setAtom(true, false);
        return astNode;
      }
    }
    {
      Symbol customSymbol = createCustomSymbol(concatPosition);
      // Covers the head and tail. For example, a head at 2 followed by a three-word tail puts the
      // custom symbol at 6, so queryWord joins words 2 to 5.
      astNode.queryWord = Word.toString(words, headSymbol.position, customSymbol.position - 1);
      // stopSuggest if the custom symbol is at the end of the word list
      customSymbol.stopSuggest = customSymbol.position == ListSequence.fromList(words).count();
      concatSymbol.append(customSymbol);
      concatSymbol.accepted = customSymbol.accepted;
      concatSymbol.length += customSymbol.length;
    }
    astNode.setSymbol(words, concatSymbol);
    fireNonTerminalExit("Text", astNode.accepted, words, inPosition, astNode.length);
    astNode.setStyle("string");
    astNode.setAtom(true, false);
    return astNode;
  }

  /**
   * AST node for a quoted phrase. queryWord holds the phrase without its quotes and stays null if
   * the rule stopped before its final step.
   */
  public static class QuotedTextASTNode extends ASTNode {

    public String queryWord;

    public QuotedTextASTNode(ASTType astType) {
      super(astType);
    }

  }

  /**
   * AST node for free text. queryWord holds the head and tail words and stays null if the rule
   * stopped before its final step.
   */
  public static class TextASTNode extends ASTNode {

    public String queryWord;

    public TextASTNode(ASTType astType) {
      super(astType);
    }

  }

  /**
   * Reports the delegated TreeSearchParser to the base parser as an imported parser.
   */
  protected BaseParser[] getImportedParsers() {
    return new BaseParser[]{ip_TreeSearch};
  }

  private final TreeSearchParser ip_TreeSearch;
}
