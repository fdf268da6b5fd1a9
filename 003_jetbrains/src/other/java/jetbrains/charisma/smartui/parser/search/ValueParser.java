/*
 * Parses one search value, either a bare word or a brace-delimited value, in the same rule style
 * as the other BaseParser grammars. ruleValue narrows the caller's predicate with the project and
 * category context, then tries ruleComplexValue and falls back to ruleSimpleValue, copying the
 * winning branch's identifier, error and punctuation nodes into a ValueASTNode. Both branches
 * delegate word matching to TreeSearchParser.ruleTreeValueFixed with different stop-word sets and
 * share valueProcessor for suggestion text. Every rule builds a concatenation symbol, advances a
 * position by each accepted child's length, and brackets its work with non-terminal enter and exit
 * events.
 */
package jetbrains.charisma.smartui.parser.search;

import jetbrains.exodus.entitystore.Entity;

import java.util.HashSet;
import java.util.List;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.parser.runtime.base.BaseParser;
import jetbrains.mps.parser.runtime.base.SuggestItemImpl;
import jetbrains.mps.parser.runtime.context.ASTNode;
import jetbrains.mps.parser.runtime.context.ASTType;
import jetbrains.mps.parser.runtime.context.Symbol;
import jetbrains.mps.parser.runtime.lexer.Word;
import jetbrains.mps.parser.runtime.prefixTree.AndPredicate;
import jetbrains.mps.parser.runtime.prefixTree.IPredicate;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class ValueParser extends BaseParser {
  public static final ASTType<ASTNode> S = new ASTType<ASTNode>("S");
  public static final ASTType<ValueASTNode> VALUE = new ASTType<ValueASTNode>("VALUE");
  public static final ASTType<SimpleValueASTNode> SIMPLE_VALUE = new ASTType<SimpleValueASTNode>("SIMPLE_VALUE");
  public static final ASTType<ComplexValueASTNode> COMPLEX_VALUE = new ASTType<ComplexValueASTNode>("COMPLEX_VALUE");
  /**
   * Sub-parsers supplied by the constructor; ruleSimpleValue and ruleComplexValue call into them
   * for value words and optional spaces, so both must be set before any rule runs.
   */
  private final TreeSearchParser ip_TreeSearch;
  private final PunctuationParser ip_Punctuation;

  /**
   * Stop words passed for unbraced values: space and comma.
   */
  private Iterable<String> simpleStopWords = SetSequence.fromSetAndArray(new HashSet<String>(), " ", ",");
  /**
   * Stop words passed for braced values: only the closing brace, so space and comma are not in
   * this set.
   */
  private Iterable<String> complexStopWords = SetSequence.fromSetAndArray(new HashSet<String>(), "}");
  /**
   * Shapes each suggestion before it is offered: an option that
   * FilterValueNode.isIdentifierComplex accepts gets prefix "{" and suffix "} ", so it is inserted
   * as "{option} "; any other option only gets a trailing space, giving "option ".
   */
  private _FunctionTypes._void_P1_E0<? super SuggestItemImpl> valueProcessor = new _FunctionTypes._void_P1_E0<SuggestItemImpl>() {
    public void invoke(SuggestItemImpl it) {
      if (FilterValueNode.isIdentifierComplex(it.getOption())) {
        it.setPrefix("{");
        it.setSuffix("} ");
      } else {
        it.setSuffix(" ");
      }
    }
  };

  public ValueParser(TreeSearchParser treeSearchParser, PunctuationParser punctuationParser) {
    ip_TreeSearch = treeSearchParser;
    ip_Punctuation = punctuationParser;
  }

  @Override
  public ASTNode start(List<Word> in, int inPosition, int caret) {
    final ASTNode out = ruleS(in, inPosition, caret);
    return out;
  }

  /**
   * Matches just an end-of-input symbol at inPosition and wraps it in an S node.
   */
  public ASTNode ruleS(List<Word> in, int inPosition, int caret) {
    fireNonTerminalEnter("S");
    final ASTNode astNode = new ASTNode(S);
    Symbol eofSymbol0049_0;
    eofSymbol0049_0 = createEofSymbol(in, inPosition);
    astNode.setSymbol(in, eofSymbol0049_0);
    fireNonTerminalExit("S", astNode.accepted, in, inPosition, astNode.length);
    return astNode;
  }

  /**
   * Parses a value at inPosition; caret >= 0 marks suggestion mode and is forwarded so sub-rules
   * can offer completions, while treeKeys and the predicate restrict which values
   * ruleTreeValueFixed may match.
   */
  public ValueASTNode ruleValue(List<Word> in, int inPosition, int caret, Iterable<String> treeKeys, Iterable<Entity> contextProjects, BaseField contextCategory, IPredicate predicate) {
    fireNonTerminalEnter("Value");
    final ValueASTNode astNode = new ValueASTNode(VALUE);
    Symbol concatSymbol0049_0;
    Symbol customSymbol0049_0;
    Symbol vSymbol;
    Symbol concatSymbol0049_1;
    ComplexValueASTNode cSymbol;
    Symbol customSymbol0049_1;
    Symbol concatSymbol0049_2;
    SimpleValueASTNode sSymbol;
    Symbol customSymbol0049_2;
    Symbol customSymbol0049_3;
    int concatPosition0049_0 = inPosition;

    concatSymbol0049_0 = createConcatenationSymbol(concatPosition0049_0);
    customSymbol0049_0 = createCustomSymbol(concatPosition0049_0);
    // With no category and no projects the caller's predicate is used as is; otherwise it is ANDed
    // with a project/category match whose activity is SUGGESTING_QUERY when caret >= 0 and
    // PARSING_QUERY when caret is negative, e.g. caret -1 gives PARSING_QUERY.
    if (contextCategory == null && QueryOperations.isEmpty(contextProjects)) {
      astNode.localPredicate = predicate;
    } else {
      astNode.localPredicate = new AndPredicate(predicate, new MatchProjectsAndCategoryPredicate((caret >= 0 ? Context.Activity.SUGGESTING_QUERY : Context.Activity.PARSING_QUERY), contextProjects, contextCategory));
    }
    concatSymbol0049_0.append(customSymbol0049_0);
    // The leading custom symbol's length moves both the total length and the start position, so
    // both alternatives below begin after it.
    if (customSymbol0049_0.accepted) {
      concatSymbol0049_0.length += customSymbol0049_0.length;
      concatPosition0049_0 += customSymbol0049_0.length;

      // The braced form is tried first; the simple form runs only if it fails, so a leading "{" is
      // claimed by ruleComplexValue before the simple rule sees it.
      vSymbol = createAlternationSymbol(concatPosition0049_0);
      if (!(vSymbol.accepted)) {
        int concatPosition0049_1 = concatPosition0049_0;
        concatSymbol0049_1 = createConcatenationSymbol(concatPosition0049_1);
        // Passes the narrowed localPredicate, not the raw predicate, so the project/category
        // filter applies inside the braces too.
        cSymbol = ruleComplexValue(in, concatPosition0049_1, caret, treeKeys, astNode.localPredicate);
        // The child is attached whether or not it was accepted.
        astNode.addChild(cSymbol);
        concatSymbol0049_1.append(cSymbol);
        if (cSymbol.accepted) {
          concatSymbol0049_1.length += cSymbol.length;
          concatPosition0049_1 += cSymbol.length;

          customSymbol0049_1 = createCustomSymbol(concatPosition0049_1);
          // Rule code begins
          astNode.opNode = cSymbol.opNode;
          // Together with opNode just above, these lift the braced value's pieces onto the Value
          // node; complex records which branch won.
          astNode.node = cSymbol.node;
          astNode.erNode = cSymbol.erNode;
          astNode.clNode = cSymbol.clNode;
          astNode.complex = true;
          // Rule code ends
          concatSymbol0049_1.append(customSymbol0049_1);
          concatSymbol0049_1.accepted = customSymbol0049_1.accepted;
          concatSymbol0049_1.length += customSymbol0049_1.length;
        }
        // The alternation takes acceptance from this branch, and its length only when the branch
        // was accepted.
        vSymbol.accepted = concatSymbol0049_1.accepted;
        vSymbol.append(concatSymbol0049_1);
        if (concatSymbol0049_1.accepted) {
          vSymbol.length = concatSymbol0049_1.length;
        }
      }
      // Fallback to the unbraced form, started from the same position as the failed braced
      // attempt.
      if (!(vSymbol.accepted)) {
        int concatPosition0049_2 = concatPosition0049_0;
        concatSymbol0049_2 = createConcatenationSymbol(concatPosition0049_2);
        sSymbol = ruleSimpleValue(in, concatPosition0049_2, caret, treeKeys, astNode.localPredicate);
        astNode.addChild(sSymbol);
        concatSymbol0049_2.append(sSymbol);
        if (sSymbol.accepted) {
          concatSymbol0049_2.length += sSymbol.length;
          concatPosition0049_2 += sSymbol.length;

          customSymbol0049_2 = createCustomSymbol(concatPosition0049_2);
          // Rule code begins
          astNode.node = sSymbol.node;
          // The simple branch sets neither opNode nor clNode, so clNode keeps whatever the braced
          // attempt left, which is null unless that attempt got as far as its closing brace or end
          // of input.
          astNode.erNode = sSymbol.erNode;
          astNode.complex = false;
          // Rule code ends
          concatSymbol0049_2.append(customSymbol0049_2);
          concatSymbol0049_2.accepted = customSymbol0049_2.accepted;
          concatSymbol0049_2.length += customSymbol0049_2.length;
        }
        vSymbol.accepted = concatSymbol0049_2.accepted;
        vSymbol.append(concatSymbol0049_2);
        if (concatSymbol0049_2.accepted) {
          vSymbol.length = concatSymbol0049_2.length;
        }
      }
      concatSymbol0049_0.append(vSymbol);
      if (vSymbol.accepted) {
        concatSymbol0049_0.length += vSymbol.length;
        concatPosition0049_0 += vSymbol.length;

        // stopSuggest is set when the value ends at or past the last word, e.g. three input words
        // and a value ending at position 3 gives true; a value ending at position 2 gives false.
        customSymbol0049_3 = createCustomSymbol(concatPosition0049_0);
        // Rule code begins
        customSymbol0049_3.stopSuggest = (customSymbol0049_3.position >= ListSequence.fromList(in).count());
        // Rule code ends
        concatSymbol0049_0.append(customSymbol0049_3);
        concatSymbol0049_0.accepted = customSymbol0049_3.accepted;
        concatSymbol0049_0.length += customSymbol0049_3.length;
      }
    }
    // Copies acceptance and length from the outer concatenation onto the Value node.
    astNode.setSymbol(in, concatSymbol0049_0);
    fireNonTerminalExit("Value", astNode.accepted, in, inPosition, astNode.length);
    // Second argument is true only when clNode is a PunctuationNode, that is, when a closing "}"
    // was recorded; an EofNode or null gives false.
    astNode.setAtom(true, astNode.clNode instanceof PunctuationNode);
    return astNode;
  }

  /**
   * Matches one value word through ruleTreeValueFixed, with space and comma as stop words; the
   * "field" argument is passed through unchanged.
   */
  public SimpleValueASTNode ruleSimpleValue(List<Word> in, int inPosition, int caret, Iterable<String> treeKeys, IPredicate predicate) {
    fireNonTerminalEnter("SimpleValue");
    final SimpleValueASTNode astNode = new SimpleValueASTNode(SIMPLE_VALUE);
    Symbol concatSymbol0049_3;
    TreeSearchParser.TreeValueFixedASTNode fSymbol;
    Symbol customSymbol0049_4;
    int concatPosition0049_3 = inPosition;

    concatSymbol0049_3 = createConcatenationSymbol(concatPosition0049_3);
    fSymbol = ip_TreeSearch.ruleTreeValueFixed(in, concatPosition0049_3, caret, treeKeys, predicate, simpleStopWords, valueProcessor, "field");
    astNode.addChild(fSymbol);
    concatSymbol0049_3.append(fSymbol);
    // Node fields are copied only after the word is accepted; on failure node and erNode stay
    // null.
    if (fSymbol.accepted) {
      concatSymbol0049_3.length += fSymbol.length;
      concatPosition0049_3 += fSymbol.length;

      customSymbol0049_4 = createCustomSymbol(concatPosition0049_3);
      // Rule code begins
      astNode.node = fSymbol.idNode;
      astNode.erNode = fSymbol.erNode;
      // Rule code ends
      concatSymbol0049_3.append(customSymbol0049_4);
      // The rule's acceptance is the trailing custom symbol's, so a matched word can still be
      // rejected there.
      concatSymbol0049_3.accepted = customSymbol0049_4.accepted;
      concatSymbol0049_3.length += customSymbol0049_4.length;
    }
    astNode.setSymbol(in, concatSymbol0049_3);
    fireNonTerminalExit("SimpleValue", astNode.accepted, in, inPosition, astNode.length);
    return astNode;
  }

  /**
   * Grammar: "{", optional space, a value word, optional space, then "}" or end of input; each
   * step runs only if every earlier one was accepted.
   */
  public ComplexValueASTNode ruleComplexValue(List<Word> in, int inPosition, int caret, Iterable<String> treeKeys, IPredicate predicate) {
    fireNonTerminalEnter("ComplexValue");
    final ComplexValueASTNode astNode = new ComplexValueASTNode(COMPLEX_VALUE);
    Symbol concatSymbol0049_4;
    Symbol oSymbol;
    Symbol customSymbol0049_5;
    ASTNode nonTerminalSymbol0049_0;
    int concatPosition0049_4 = inPosition;

    concatSymbol0049_4 = createConcatenationSymbol(concatPosition0049_4);
    // Opening brace terminal; if it is not accepted nothing else in this rule runs and the node is
    // rejected.
    oSymbol = createTerminalSymbol(in, concatPosition0049_4, "{", caret, "", false);
    concatSymbol0049_4.append(oSymbol);
    if (oSymbol.accepted) {
      concatSymbol0049_4.length += oSymbol.length;
      concatPosition0049_4 += oSymbol.length;

      // opNode keeps the opening brace as a PunctuationNode built from the input and the brace
      // symbol.
      customSymbol0049_5 = createCustomSymbol(concatPosition0049_4);
      // Rule code begins
      astNode.opNode = new PunctuationNode(in, oSymbol);
      // Rule code ends
      concatSymbol0049_4.append(customSymbol0049_5);
      if (customSymbol0049_5.accepted) {
        concatSymbol0049_4.length += customSymbol0049_5.length;
        concatPosition0049_4 += customSymbol0049_5.length;

        // Optional space after the opening brace, from PunctuationParser.
        nonTerminalSymbol0049_0 = ip_Punctuation.ruleoptSpace(in, concatPosition0049_4, caret);
        astNode.addChild(nonTerminalSymbol0049_0);
        concatSymbol0049_4.append(nonTerminalSymbol0049_0);
        if (nonTerminalSymbol0049_0.accepted) {
          concatSymbol0049_4.length += nonTerminalSymbol0049_0.length;
          concatPosition0049_4 += nonTerminalSymbol0049_0.length;

          Symbol concatSymbol0049_5;
          TreeSearchParser.TreeValueFixedASTNode fSymbol;
          Symbol customSymbol0049_6;
          ASTNode nonTerminalSymbol0049_1;
          Symbol alterSymbol0049_0;
          Symbol concatSymbol0049_6;
          Symbol cSymbol;
          Symbol customSymbol0049_7;
          Symbol concatSymbol0049_7;
          Symbol eofSymbol;
          Symbol customSymbol0049_8;
          int concatPosition0049_5 = concatPosition0049_4;

          concatSymbol0049_5 = createConcatenationSymbol(concatPosition0049_5);
          // Only "}" is given as a stop word here, in contrast with the unbraced rule.
          fSymbol = ip_TreeSearch.ruleTreeValueFixed(in, concatPosition0049_5, caret, treeKeys, predicate, complexStopWords, valueProcessor, "field");
          astNode.addChild(fSymbol);
          concatSymbol0049_5.append(fSymbol);
          if (fSymbol.accepted) {
            concatSymbol0049_5.length += fSymbol.length;
            concatPosition0049_5 += fSymbol.length;

            customSymbol0049_6 = createCustomSymbol(concatPosition0049_5);
            // Rule code begins
            astNode.node = fSymbol.idNode;
            astNode.erNode = fSymbol.erNode;
            // Rule code ends
            concatSymbol0049_5.append(customSymbol0049_6);
            if (customSymbol0049_6.accepted) {
              concatSymbol0049_5.length += customSymbol0049_6.length;
              concatPosition0049_5 += customSymbol0049_6.length;

              // Optional space before the closing brace or end of input.
              nonTerminalSymbol0049_1 = ip_Punctuation.ruleoptSpace(in, concatPosition0049_5, caret);
              astNode.addChild(nonTerminalSymbol0049_1);
              concatSymbol0049_5.append(nonTerminalSymbol0049_1);
              if (nonTerminalSymbol0049_1.accepted) {
                concatSymbol0049_5.length += nonTerminalSymbol0049_1.length;
                concatPosition0049_5 += nonTerminalSymbol0049_1.length;

                // The value may be closed by "}" or by end of input, so "{foo" followed by end of
                // input still counts, with clNode an EofNode instead of a PunctuationNode.
                alterSymbol0049_0 = createAlternationSymbol(concatPosition0049_5);
                if (!(alterSymbol0049_0.accepted)) {
                  int concatPosition0049_6 = concatPosition0049_5;
                  concatSymbol0049_6 = createConcatenationSymbol(concatPosition0049_6);
                  cSymbol = createTerminalSymbol(in, concatPosition0049_6, "}", caret, "", false);
                  concatSymbol0049_6.append(cSymbol);
                  if (cSymbol.accepted) {
                    concatSymbol0049_6.length += cSymbol.length;
                    concatPosition0049_6 += cSymbol.length;

                    customSymbol0049_7 = createCustomSymbol(concatPosition0049_6);
                    // Rule code begins
                    astNode.clNode = new PunctuationNode(in, cSymbol);
                    // Rule code ends
                    concatSymbol0049_6.append(customSymbol0049_7);
                    concatSymbol0049_6.accepted = customSymbol0049_7.accepted;
                    concatSymbol0049_6.length += customSymbol0049_7.length;
                  }
                  alterSymbol0049_0.accepted = concatSymbol0049_6.accepted;
                  alterSymbol0049_0.append(concatSymbol0049_6);
                  if (concatSymbol0049_6.accepted) {
                    alterSymbol0049_0.length = concatSymbol0049_6.length;
                  }
                }
                // Tried only when no "}" was accepted at this position.
                if (!(alterSymbol0049_0.accepted)) {
                  int concatPosition0049_7 = concatPosition0049_5;
                  concatSymbol0049_7 = createConcatenationSymbol(concatPosition0049_7);
                  eofSymbol = createEofSymbol(in, concatPosition0049_7);
                  concatSymbol0049_7.append(eofSymbol);
                  if (eofSymbol.accepted) {
                    concatSymbol0049_7.length += eofSymbol.length;
                    concatPosition0049_7 += eofSymbol.length;

                    customSymbol0049_8 = createCustomSymbol(concatPosition0049_7);
                    // Rule code begins
                    astNode.clNode = new EofNode(in);
                    // Rule code ends
                    concatSymbol0049_7.append(customSymbol0049_8);
                    concatSymbol0049_7.accepted = customSymbol0049_8.accepted;
                    concatSymbol0049_7.length += customSymbol0049_8.length;
                  }
                  alterSymbol0049_0.accepted = concatSymbol0049_7.accepted;
                  alterSymbol0049_0.append(concatSymbol0049_7);
                  if (concatSymbol0049_7.accepted) {
                    alterSymbol0049_0.length = concatSymbol0049_7.length;
                  }
                }
                concatSymbol0049_5.append(alterSymbol0049_0);
                // Acceptance of everything after the opening brace depends on the last step, the
                // closing alternative.
                concatSymbol0049_5.accepted = alterSymbol0049_0.accepted;
                concatSymbol0049_5.length += alterSymbol0049_0.length;
              }
            }
          }
          concatSymbol0049_4.append(concatSymbol0049_5);
          // The braced value's acceptance equals that of its inner concatenation.
          concatSymbol0049_4.accepted = concatSymbol0049_5.accepted;
          concatSymbol0049_4.length += concatSymbol0049_5.length;
        }
      }
    }
    // Copies acceptance and length from the top concatenation onto the ComplexValue node.
    astNode.setSymbol(in, concatSymbol0049_4);
    fireNonTerminalExit("ComplexValue", astNode.accepted, in, inPosition, astNode.length);
    return astNode;
  }

  /**
   * Result of ruleValue; opNode and clNode are set only by the braced branch, and complex tells
   * which branch produced node and erNode.
   */
  public static class ValueASTNode extends ASTNode {
    /**
     * Predicate actually used for this value: the caller's predicate, or that predicate ANDed with
     * the project/category match.
     */
    public IPredicate localPredicate;
    public PunctuationNode opNode;
    public IdentifierNode node;
    public LeafNode clNode;
    public TextNode erNode;
    public boolean complex;

    public ValueASTNode(ASTType astType) {
      super(astType);
    }
  }

  /**
   * Result of ruleSimpleValue: the matched identifier and its error node.
   */
  public static class SimpleValueASTNode extends ASTNode {
    public IdentifierNode node;
    public TextNode erNode;

    public SimpleValueASTNode(ASTType astType) {
      super(astType);
    }
  }

  /**
   * Result of ruleComplexValue: opening brace, identifier, error node and the closing node, which
   * is a PunctuationNode for "}" or an EofNode for end of input.
   */
  public static class ComplexValueASTNode extends ASTNode {
    public PunctuationNode opNode;
    public IdentifierNode node;
    public TextNode erNode;
    public LeafNode clNode;

    public ComplexValueASTNode(ASTType astType) {
      super(astType);
    }
  }
}
