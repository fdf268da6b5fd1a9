/*
 * Parses the free-text parts of a search query: a quoted phrase, a quoted phrase preceded by a
 * minus, and a run of bare words. Each rule walks the word list from a start position. It builds a
 * tree of concatenation, terminal, except and custom symbols with the BaseParser helpers, adding
 * each accepted symbol's length to the running position. When a rule is accepted, it attaches a
 * TextSearchNode to its AST node. ruleNegativeText reuses the node built by ruleQuotedText.
 * ruleText first runs the shared TreeSearchParser's tree-suggest rule, with alnValueProcessor
 * shaping those completions.
 */
package jetbrains.charisma.smartui.parser.search;

import java.util.List;

import jetbrains.charisma.smartui.keyword.KeyWordBundle;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.parser.runtime.base.BaseParser;
import jetbrains.mps.parser.runtime.base.SuggestItemImpl;
import jetbrains.mps.parser.runtime.context.ASTNode;
import jetbrains.mps.parser.runtime.context.ASTType;
import jetbrains.mps.parser.runtime.context.Symbol;
import jetbrains.mps.parser.runtime.lexer.Word;
import jetbrains.mps.parser.runtime.prefixTree.IPredicate;

public class TextParser extends BaseParser {
  /**
   * Used only by ruleText, for the leading tree-suggest step.
   */
  private final TreeSearchParser treeSearch;
  private final PunctuationParser punctuation;

  /**
   * Type tags passed to the AST node constructors so that each rule's result can be told apart.
   */
  public static final ASTType<QuotedTextASTNode> QUOTED_TEXT = new ASTType<QuotedTextASTNode>("QUOTED_TEXT");
  public static final ASTType<NegativeTextASTNode> NEGATIVE_TEXT = new ASTType<NegativeTextASTNode>("NEGATIVE_TEXT");
  public static final ASTType<TextASTNode> TEXT = new ASTType<TextASTNode>("TEXT");


  //------------------Initialization-------------------------------------------//
  public TextParser(TreeSearchParser treeSearchParser, PunctuationParser punctuationParser) {
    treeSearch = treeSearchParser;
    punctuation = punctuationParser;
  }

  //------------------Function-------------------------------------------//
  @Override
  public QuotedTextASTNode start(List<Word> words, int inPosition, int caret) {
    // The entry point accepts only the quoted-phrase form; the negative and bare-text rules run
    // only when called directly.
    QuotedTextASTNode out = ruleQuotedText(words, inPosition, caret);
    return out;
  }

  //------------------Rules-------------------------------------------//

  /*
      QuotedText ::= "\"" {^"\""} ("\"" | ^"" );
  */
  public QuotedTextASTNode ruleQuotedText(List<Word> words, int inPosition, int caret) {
    fireNonTerminalEnter("QuotedText");

    QuotedTextASTNode astNode = new QuotedTextASTNode(QUOTED_TEXT);

    // QuotedText ::= "\"" {^"\""} ("\"" | ^"" );
    int concatPosition = inPosition;
    Symbol concatSymbol = createConcatenationSymbol(concatPosition);
    // The opening quote; caret and the "search phrase" label feed completion at this position.
    Symbol oSymbol = createTerminalSymbol(words, concatPosition, "\"", caret, "search phrase", false);
    concatSymbol.append(oSymbol);
    if (oSymbol.accepted) {
      concatSymbol.length += oSymbol.length;
      concatPosition += oSymbol.length;
      int tPosition = concatPosition;
      // Collects every following word that is not a quote until the except symbol fails. The run
      // can be empty, so the node-building step checks its length before adding a TextNode.
      Symbol tSymbol = createTransitiveSymbol(tPosition);
      while (true) {
        Symbol exceptSymbol = createExceptSymbol(words, tPosition, "\"", (String) null);
        tSymbol.append(exceptSymbol);
        if (!exceptSymbol.accepted) break;
        tSymbol.length += exceptSymbol.length;
        tPosition += exceptSymbol.length;
      }
      concatSymbol.append(tSymbol);
      if (tSymbol.accepted) {
        concatSymbol.length += tSymbol.length;
        concatPosition += tSymbol.length;
        // The phrase ends at a closing quote, or at end of input only if no quote matched. For
        // example, typing `"foo bar` with no closing quote takes the EOF branch.
        Symbol cSymbol = createAlternationSymbol(concatPosition);
        if (!cSymbol.accepted) {
          Symbol cts = createTerminalSymbol(words, concatPosition, "\"", caret, "end phrase", true);
          cSymbol.accepted = cts.accepted;
          cSymbol.append(cts);
          if (cts.accepted) {
            cSymbol.length = cts.length;
          }
        }
        if (!cSymbol.accepted) {
          Symbol cts = createEofSymbol(words, concatPosition);
          cSymbol.accepted = cts.accepted;
          cSymbol.append(cts);
          if (cts.accepted) {
            cSymbol.length = cts.length;
          }
        }
        concatSymbol.append(cSymbol);
        if (cSymbol.accepted) {
          concatSymbol.length += cSymbol.length;
          concatPosition += cSymbol.length;
          Symbol customSymbol = createCustomSymbol(concatPosition);

          astNode.node = new TextSearchNode();
          astNode.node.setPharse(true);
          PunctuationNode oQuote = new PunctuationNode(words, oSymbol);
          astNode.node.addChild(oQuote);

          // An empty phrase such as `""` gets no TextNode, only its two quote children.
          if (tSymbol.length > 0) {
            TextNode text = new TextNode(words, tSymbol);
            astNode.node.addChild(text);
          }

          // A zero length here means the EOF branch ended the phrase. An EofNode then stands in
          // for the closing quote, and suggestions are stopped at that point.
          if (cSymbol.length > 0) {
            PunctuationNode cQuote = new PunctuationNode(words, cSymbol);
            astNode.node.addChild(cQuote);
          }
          else {
            EofNode cQuote = new EofNode();
            cQuote.setWords(words);
            astNode.node.addChild(cQuote);
            customSymbol.stopSuggest = true;
          }


          concatSymbol.append(customSymbol);
          // The whole concatenation's acceptance follows the final custom symbol, not just the
          // quotes.
          concatSymbol.accepted = customSymbol.accepted;
          concatSymbol.length += customSymbol.length;
        }
      }
    }
    // The exit event below reports astNode.accepted and astNode.length as they stand after this
    // call.
    astNode.setSymbol(words, concatSymbol);

    fireNonTerminalExit("QuotedText", astNode.accepted, words, inPosition, astNode.length);
    astNode.setStyle("string");
    return astNode;
  }

  /*
      NegativeText ::= "-" QuotedText;
  */
  public NegativeTextASTNode ruleNegativeText(List<Word> words, int inPosition, int caret) {
    fireNonTerminalEnter("NegativeText");

    NegativeTextASTNode astNode = new NegativeTextASTNode(NEGATIVE_TEXT);

    // NegativeText ::= "-" QuotedText;
    int concatPosition = inPosition;
    Symbol concatSymbol = createConcatenationSymbol(concatPosition);
    Symbol minusSymbol = createTerminalSymbol(words, concatPosition, "-", caret, "", false);
    concatSymbol.append(minusSymbol);
    if (minusSymbol.accepted) {
      concatSymbol.length += minusSymbol.length;
      concatPosition += minusSymbol.length;
      // The quoted phrase must start right after the minus. Its AST node is added as a child even
      // when it fails, so a partial parse stays in the tree.
      QuotedTextASTNode quotedSymbol = ruleQuotedText(words, concatPosition, caret);
      astNode.addChild(quotedSymbol);
      concatSymbol.append(quotedSymbol);
      if (quotedSymbol.accepted) {
        concatSymbol.length += quotedSymbol.length;
        concatPosition += quotedSymbol.length;
        Symbol customSymbol = createCustomSymbol(concatPosition);

        // Shares the quoted rule's TextSearchNode instead of copying it. Putting the minus at
        // index 0 is what lets TextSearchNode.getQuery skip it by starting at child 1.
        astNode.node = quotedSymbol.node;
        astNode.node.setNegative(true);
        PunctuationNode minus = new PunctuationNode(words, minusSymbol);
        astNode.node.insertFirstChild(minus);

        concatSymbol.append(customSymbol);
        concatSymbol.accepted = customSymbol.accepted;
        concatSymbol.length += customSymbol.length;
      }
    }
    astNode.setSymbol(words, concatSymbol);

    fireNonTerminalExit("NegativeText", astNode.accepted, words, inPosition, astNode.length);
    astNode.setStyle("string");
    return astNode;
  }

  /*
    Text ::= TreeSuggest ^(" " | "or") {^" "};
  */
  public TextASTNode ruleText(List<Word> words, int inPosition, int caret, final IPredicate p) {
    fireNonTerminalEnter("Text");

    final TextASTNode astNode = new TextASTNode(TEXT);

    // Text ::= TreeSuggest ^(" " | "or") {^" "};
    int concatPosition = inPosition;
    Symbol concatSymbol = createConcatenationSymbol(concatPosition);
    // The leading tree-suggest step receives the caller's predicate and the alone-filter trees;
    // its completions are rewritten by alnValueProcessor.
    TreeSearchParser.TreeSuggestASTNode treeSuggest = treeSearch.ruleTreeSuggest(words, concatPosition, caret, KeyWordBundle.ALONE_FILTER_TREES, p, alnValueProcessor);
    astNode.addChild(treeSuggest);
    concatSymbol.append(treeSuggest);
    if (treeSuggest.accepted) {
      concatSymbol.length += treeSuggest.length;
      concatPosition += treeSuggest.length;
      // The first word may be anything except a space or "or", so input such as "or foo" is
      // refused as text.
      Symbol headSymbol = createExceptSymbol(words, concatPosition, (String) null, " ", "or");
      concatSymbol.append(headSymbol);
      if (headSymbol.accepted) {
        concatSymbol.length += headSymbol.length;
        concatPosition += headSymbol.length;

        Symbol headCustomSymbol = createCustomSymbol(concatPosition);
        // The node is created as soon as the head word is accepted, and each tail word is appended
        // to this same node.
        astNode.node = new TextSearchNode();
        {
          TextNode t = new TextNode(words, headSymbol);
          astNode.node.addChild(t);
        }
        concatSymbol.append(headCustomSymbol);
        if (headCustomSymbol.accepted) {
          concatSymbol.length += headCustomSymbol.length;
          concatPosition += headCustomSymbol.length;
          int trPosition = concatPosition;
          Symbol transitiveSymbol = createTransitiveSymbol(trPosition);
          while (true) {
            int loopConcatPosition = trPosition;
            Symbol loopConcatSymbol = createConcatenationSymbol(loopConcatPosition);
            // Each loop step takes one word that is not a space, so the text ends at the first
            // space or at end of input. Only the head word is checked against "or".
            Symbol tailSymbol = createExceptSymbol(words, loopConcatPosition, (String) null, " ");
            loopConcatSymbol.append(tailSymbol);
            if (tailSymbol.accepted) {
              loopConcatSymbol.length += tailSymbol.length;
              loopConcatPosition += tailSymbol.length;
              Symbol tailCustomSymbol = createCustomSymbol(loopConcatPosition);

              {
                TextNode t1 = new TextNode(words, tailSymbol);
                astNode.node.addChild(t1);
              }
              loopConcatSymbol.append(tailCustomSymbol);
              loopConcatSymbol.accepted = tailCustomSymbol.accepted;
              loopConcatSymbol.length += tailCustomSymbol.length;
            }

            transitiveSymbol.append(loopConcatSymbol);
            // The failed attempt is still appended to the transitive symbol, but its length is not
            // added.
            if (!(loopConcatSymbol.accepted)) break;
            transitiveSymbol.length += loopConcatSymbol.length;
            trPosition += loopConcatSymbol.length;
          }
          concatSymbol.append(transitiveSymbol);
          if (transitiveSymbol.accepted) {
            concatSymbol.length += transitiveSymbol.length;
            concatPosition += transitiveSymbol.length;
            Symbol endCustomSymbol = createCustomSymbol(concatPosition);
            // Suggestions stop when the text reaches the end of the word list. For example, with 3
            // words and the text ending at position 3, stopSuggest is true.
            endCustomSymbol.stopSuggest = endCustomSymbol.position == ListSequence.fromList(words).count();
            concatSymbol.append(endCustomSymbol);
            concatSymbol.accepted = endCustomSymbol.accepted;
            concatSymbol.length += endCustomSymbol.length;
          }
        }
      }

    }
    astNode.setSymbol(words, concatSymbol);

    fireNonTerminalExit("Text", astNode.accepted, words, inPosition, astNode.length);
    astNode.setStyle("string");
    astNode.setAtom(true, false);
    return astNode;
  }


  private int getCompletionEnd(List<Word> words, int position) {
    if (position < ListSequence.fromList(words).count() && ((Word) ListSequence.fromList(words).getElement(position)).getType() == Word.Type.SPACE) {
      return Word.getStartOffset(words, position + 1);
    }
    return Word.getStartOffset(words, position);
  }

  //------------------Utils-------------------------------------------//
  private _FunctionTypes._void_P1_E0<? super SuggestItemImpl> alnValueProcessor = new _FunctionTypes._void_P1_E0<SuggestItemImpl>() {
    public void invoke(SuggestItemImpl it) {
      if (FilterValueNode.isIdentifierComplex(it.getOption())) {
        it.setPrefix("#{");
        it.setSuffix("} ");
      } else {
        it.setPrefix("#");
        it.setSuffix(" ");
      }
    }
  };

  //------------------AST-------------------------------------------//

  public static class QuotedTextASTNode extends ASTNode {
    /**
     * Set only once the rule's symbols are accepted; otherwise it stays null.
     */
    public TextSearchNode node;

    public QuotedTextASTNode(ASTType astType) {
      super(astType);
    }
  }


  public static class NegativeTextASTNode extends ASTNode {
    public TextSearchNode node;

    public NegativeTextASTNode(ASTType astType) {
      super(astType);
    }
  }

  public static class TextASTNode extends ASTNode {
    public TextSearchNode node;

    public TextASTNode(ASTType astType) {
      super(astType);
    }
  }
}
