/*
 * Parses the sort part of a search query: a comma-separated list of fields, each optionally
 * followed by a direction keyword. Each rule fires enter/exit events and builds a Symbol tree that
 * records acceptance and word length from a start position. Semantic actions attach result nodes
 * to the caller's category node. ruleSortEnd calls ruleSortPair for every pair. ruleSortPair hands
 * the field to ValueParser and the direction to ruleSortDir, while PunctuationParser handles
 * optional spacing. The start entry point only runs ruleS, which the grammar comment gives as
 * matching end of input.
 */
package jetbrains.charisma.smartui.parser.search;

import java.util.List;

import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldNode;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.base.BaseParser;
import jetbrains.mps.parser.runtime.context.ASTNode;
import jetbrains.mps.parser.runtime.context.ASTType;
import jetbrains.mps.parser.runtime.context.Symbol;
import jetbrains.mps.parser.runtime.lexer.Word;

public class SortParser extends BaseParser {
  public static final ASTType<ASTNode> S = new ASTType<ASTNode>("S");
  public static final ASTType<ASTNode> SORT_END = new ASTType<ASTNode>("SORT_END");
  public static final ASTType<SortPairASTNode> SORT_PAIR = new ASTType<SortPairASTNode>("SORT_PAIR");
  public static final ASTType<SortDirASTNode> SORT_DIR = new ASTType<SortDirASTNode>("SORT_DIR");

  /**
   * Helper parsers from the constructor; optional spaces come from the first and sort field values
   * from the second.
   */
  private final PunctuationParser ip_Punctuation;
  private final ValueParser ip_Value;

  public SortParser(PunctuationParser p_Punctuation, ValueParser p_Value) {
    this.ip_Punctuation = p_Punctuation;
    this.ip_Value = p_Value;
  }

  @Override
  public ASTNode start(List<Word> in_Words, int in_Position, int in_Caret) {
    // start does not run the sort rules; it only checks for end of input at in_Position, per
    // ruleS.
    ASTNode out_S_0 = ruleS(in_Words, in_Position, in_Caret);

    return out_S_0;
  }

  /**
   * S -> EOF
   */
  public ASTNode ruleS(List<Word> in_Words, int in_Position, int in_Caret) {
    fireNonTerminalEnter("S");
    ASTNode out_2 = new ASTNode(S);
    {
      // in_Caret is not used here; the EOF symbol depends only on the words and the position.
      Symbol symbol_0 = createEofSymbol(in_Words, in_Position);
      out_2.setSymbol(in_Words, symbol_0);
    }
    fireNonTerminalExit("S", out_2.accepted, in_Words, in_Position, out_2.length);
    return out_2;
  }

  /**
   * SortEnd -> SortPair (optSpace "," optSpace SortPair)*
   */
  public ASTNode ruleSortEnd(List<Word> in_Words, int in_Position, int in_Caret, final BaseCategoryNode in_node) {
    // in_node receives the pair nodes, any EofNode and a PunctuationNode per comma, in the order
    // they appear in the input.
    fireNonTerminalEnter("SortEnd");
    ASTNode out_30 = new ASTNode(SORT_END);
    int pos_20 = in_Position;
    // symbol_0 wraps symbol_1, so the rule's result is symbol_1's acceptance and length.
    Symbol symbol_0 = createConcatenationSymbol(pos_20);
    int pos_11 = pos_20;
    Symbol symbol_1 = createConcatenationSymbol(pos_11);
    {
      // The first pair is required; if it is rejected, symbol_1 stays unaccepted and the loop
      // never runs.
      SortPairASTNode res_2 = ruleSortPair(in_Words, pos_11, in_Caret);
      out_30.addChild(res_2);
      symbol_1.append(res_2);
      if (res_2.accepted) {
        symbol_1.length += res_2.length;
        pos_11 += res_2.length;
        Symbol symbol_3 = createCustomSymbol(pos_11);
        {
          // Nodes go into in_node as soon as the pair is accepted; a later failure in this rule
          // does not remove them.
          in_node.addChild(res_2.node);
          in_node.addChildIfNotNull(res_2.eofNode);
        }
        symbol_1.append(symbol_3);
        if (symbol_3.accepted) {
          symbol_1.length += symbol_3.length;
          pos_11 += symbol_3.length;
          int pos_22 = pos_11;
          // The transitive symbol gathers the repeated continuations; pos_22 moves forward only
          // past fully matched ones.
          Symbol symbol_2 = createTransitiveSymbol(pos_22);
          // each iteration consumes one ", SortPair" continuation
          do {
            // Each pass starts from pos_22, so a partial match does not move the position. For
            // example, with a trailing comma and no following field, the loop exits and pos_22
            // stays just after the last complete pair.
            int pos_32 = pos_22;
            Symbol symbol_4 = createConcatenationSymbol(pos_32);
            ASTNode res_4 = ip_Punctuation.ruleoptSpace(in_Words, pos_32, in_Caret);
            out_30.addChild(res_4);
            symbol_4.append(res_4);
            if (res_4.accepted) {
              symbol_4.length += res_4.length;
              pos_32 += res_4.length;
              // The comma terminal gets the caret position and a description of what it
              // introduces.
              Symbol symbol_5 = createTerminalSymbol(in_Words, pos_32, ",", in_Caret, "another sort field", true);
              symbol_4.append(symbol_5);
              if (symbol_5.accepted) {
                symbol_4.length += symbol_5.length;
                pos_32 += symbol_5.length;
                Symbol symbol_7 = createCustomSymbol(pos_32);
                {
                  // The comma's PunctuationNode is added before the next pair is tried, so it
                  // stays in in_node even if that pair fails.
                  PunctuationNode node_6 = new PunctuationNode(in_Words, symbol_5);
                  in_node.addChild(node_6);
                }
                symbol_4.append(symbol_7);
                if (symbol_7.accepted) {
                  symbol_4.length += symbol_7.length;
                  pos_32 += symbol_7.length;
                  ASTNode res_8 = ip_Punctuation.ruleoptSpace(in_Words, pos_32, in_Caret);
                  out_30.addChild(res_8);
                  symbol_4.append(res_8);
                  if (res_8.accepted) {
                    symbol_4.length += res_8.length;
                    pos_32 += res_8.length;
                    SortPairASTNode res_9 = ruleSortPair(in_Words, pos_32, in_Caret);
                    out_30.addChild(res_9);
                    symbol_4.append(res_9);
                    if (res_9.accepted) {
                      symbol_4.length += res_9.length;
                      pos_32 += res_9.length;
                      Symbol symbol_10 = createCustomSymbol(pos_32);
                      {
                        in_node.addChild(res_9.node);
                        in_node.addChildIfNotNull(res_9.eofNode);
                      }
                      symbol_4.append(symbol_10);
                      {
                        symbol_4.accepted = symbol_10.accepted;
                        symbol_4.length += symbol_10.length;
                      }
                    }
                  }
                }
              }
            }
            symbol_2.append(symbol_4);
            // The first continuation that fails ends the loop; its length is not added to symbol_2
            // or pos_22.
            if (!symbol_4.accepted) {
              break;
            }
            symbol_2.length += symbol_4.length;
            pos_22 += symbol_4.length;
          } while (true);
          symbol_1.append(symbol_2);
          {
            // Acceptance of the whole list comes from the repetition symbol once the first pair
            // has matched.
            symbol_1.accepted = symbol_2.accepted;
            symbol_1.length += symbol_2.length;
          }
        }
      }
    }
    {
      symbol_0.append(symbol_1);
      {
        symbol_0.accepted = symbol_1.accepted;
        symbol_0.length += symbol_1.length;
      }
    }
    out_30.setSymbol(in_Words, symbol_0);
    fireNonTerminalExit("SortEnd", out_30.accepted, in_Words, in_Position, out_30.length);
    return out_30;
  }

  /**
   * SortPair -> Value (sort field found? optSpace SortDir)?
   */
  public SortPairASTNode ruleSortPair(List<Word> in_Words, int in_Position, int in_Caret) {
    fireNonTerminalEnter("SortPair");
    SortPairASTNode out_18 = new SortPairASTNode(SORT_PAIR);
    int pos_13 = in_Position;
    Symbol symbol_0 = createConcatenationSymbol(pos_13);
    {
      // The value is parsed against the sort-by field keys with a sort category predicate; the two
      // nulls leave the other ValueParser inputs unset.
      ValueParser.ValueASTNode res_1 = ip_Value.ruleValue(in_Words, pos_13, in_Caret, PredefinedField.SORT_BY.getTreeKeys(), null, null, SortCategoryPredicate.get());
      out_18.addChild(res_1);
      symbol_0.append(res_1);
      if (res_1.accepted) {
        symbol_0.length += res_1.length;
        pos_13 += res_1.length;
        Symbol symbol_2 = createCustomSymbol(pos_13);
        {
          // A resolved value becomes a SortFieldNode whose filter creator is the first value, cast
          // to BaseFieldNode. An unresolved one becomes an ErrorValueNode.
          if (res_1.node != null) {
            SortFieldNode node_3_1557 = new SortFieldNode(res_1.complex);
            node_3_1557.setFilterCreator((BaseFieldNode) Sequence.fromIterable(res_1.node.getValues()).first());
            out_18.node = node_3_1557;
          } else {
            ErrorValueNode node_3_1558 = new ErrorValueNode();
            node_3_1558.setErrorKind(ErrorKind.getSortKind(res_1.complex));
            // symbol_2.position equals in_Position plus res_1.length, so subtracting the length
            // gives the value's first word. For example, a value of 2 words starting at word 3
            // gives 5 − 2 = 3.
            node_3_1558.setCharStartOffset(Word.getStartOffset(in_Words, symbol_2.position - res_1.length));
            out_18.node = node_3_1558;
          }
          // Sub-nodes from the value parse hang under the pair node in a fixed order; null ones
          // are skipped.
          out_18.node.addChildIfNotNull(res_1.opNode);
          out_18.node.addChildIfNotNull(res_1.node);
          out_18.node.addChildIfNotNull(res_1.erNode);
          out_18.node.addChildIfNotNull(res_1.clNode);
        }
        symbol_0.append(symbol_2);
        if (symbol_2.accepted) {
          symbol_0.length += symbol_2.length;
          pos_13 += symbol_2.length;
          int pos_18 = pos_13;
          Symbol symbol_5 = createConcatenationSymbol(pos_18);
          Symbol symbol_6 = createCustomSymbol(pos_18);
          // a direction may only follow a recognized sort field
          symbol_6.accepted = out_18.node instanceof SortFieldNode;
          symbol_5.append(symbol_6);
          if (symbol_6.accepted) {
            symbol_5.length += symbol_6.length;
            pos_18 += symbol_6.length;
            ASTNode res_7 = ip_Punctuation.ruleoptSpace(in_Words, pos_18, in_Caret);
            out_18.addChild(res_7);
            symbol_5.append(res_7);
            if (res_7.accepted) {
              symbol_5.length += res_7.length;
              pos_18 += res_7.length;
              Symbol symbol_8 = createCustomSymbol(pos_18);
              {
                // Reaching the end of the words after the optional space records an EofNode. This
                // happens before the direction is tried, so eofNode is set even when no direction
                // follows.
                if (symbol_8.position >= ListSequence.fromList(in_Words).count()) {
                  out_18.eofNode = new EofNode();
                  out_18.eofNode.setWords(in_Words);
                }
              }
              symbol_5.append(symbol_8);
              if (symbol_8.accepted) {
                symbol_5.length += symbol_8.length;
                pos_18 += symbol_8.length;
                SortDirASTNode res_9 = ruleSortDir(in_Words, pos_18, in_Caret);
                out_18.addChild(res_9);
                symbol_5.append(res_9);
                if (res_9.accepted) {
                  symbol_5.length += res_9.length;
                  pos_18 += res_9.length;
                  Symbol symbol_10 = createCustomSymbol(pos_18);
                  {
                    ((SortFieldNode)(out_18.node)).setDirection(res_9.asc);
                    // The direction keyword is kept in the tree as a PunctuationNode built from
                    // its AST node.
                    PunctuationNode node_11_1562 = new PunctuationNode(in_Words, res_9);
                    out_18.node.addChild(node_11_1562);
                  }
                  symbol_5.append(symbol_10);
                  {
                    symbol_5.accepted = symbol_10.accepted;
                    symbol_5.length += symbol_10.length;
                  }
                }
              }
            }
          }
          // The field-space-direction group is wrapped as optional from pos_13. The pair's
          // acceptance and length then follow that optional symbol.
          Symbol symbol_4 = createOptionalSymbol(pos_13, symbol_5);
          symbol_0.append(symbol_4);
          {
            symbol_0.accepted = symbol_4.accepted;
            symbol_0.length += symbol_4.length;
          }
        }
      }
    }
    out_18.setSymbol(in_Words, symbol_0);
    fireNonTerminalExit("SortPair", out_18.accepted, in_Words, in_Position, out_18.length);
    return out_18;
  }

  /**
   * SortDir -> asc | desc
   */
  public SortDirASTNode ruleSortDir(List<Word> in_Words, int in_Position, int in_Caret) {
    fireNonTerminalEnter("SortDir");
    SortDirASTNode out_34 = new SortDirASTNode(SORT_DIR);
    // The alternatives are tried in order, and each one runs only while no earlier one has been
    // accepted.
    Symbol symbol_0 = createAlternationSymbol(in_Position);
    {
      if (!symbol_0.accepted) {
        int pos_32 = in_Position;
        Symbol symbol_1 = createConcatenationSymbol(pos_32);
        {
          Symbol symbol_2 = createTerminalSymbol(in_Words, pos_32, "asc", in_Caret, "ascending order", true);
          {
            symbol_1.append(symbol_2);
            if (symbol_2.accepted) {
              symbol_1.length += symbol_2.length;
              pos_32 += symbol_2.length;
              {
                Symbol symbol_3 = createCustomSymbol(pos_32);
                {
                  // asc is set to true only here. The desc branch and a failed match both leave it
                  // false.
                  out_34.asc = true;
                }
                symbol_1.append(symbol_3);
                {
                  symbol_1.accepted = symbol_3.accepted;
                  symbol_1.length += symbol_3.length;
                }
              }
            }
          }
        }
        {
          symbol_0.accepted = symbol_1.accepted;
          symbol_0.append(symbol_1);
          if (symbol_1.accepted) {
            // The length is assigned, not added, because the alternation takes the length of the
            // single branch that matched.
            symbol_0.length = symbol_1.length;
          }
        }
      }
    }
    {
      // desc is tried only if asc did not match. Both start from in_Position.
      if (!symbol_0.accepted) {
        int pos_34 = in_Position;
        Symbol symbol_1 = createConcatenationSymbol(pos_34);
        {
          Symbol symbol_2 = createTerminalSymbol(in_Words, pos_34, "desc", in_Caret, "descending order", true);
          {
            symbol_1.append(symbol_2);
            if (symbol_2.accepted) {
              symbol_1.length += symbol_2.length;
              pos_34 += symbol_2.length;
              {
                Symbol symbol_3 = createCustomSymbol(pos_34);
                {
                  out_34.asc = false;
                }
                symbol_1.append(symbol_3);
                {
                  symbol_1.accepted = symbol_3.accepted;
                  symbol_1.length += symbol_3.length;
                }
              }
            }
          }
        }
        {
          symbol_0.accepted = symbol_1.accepted;
          symbol_0.append(symbol_1);
          if (symbol_1.accepted) {
            symbol_0.length = symbol_1.length;
          }
        }
      }
    }
    out_34.setSymbol(in_Words, symbol_0);
    fireNonTerminalExit("SortDir", out_34.accepted, in_Words, in_Position, out_34.length);
    // Styles:
    {
      // The keyword style is set after the exit event and whether or not a direction matched.
      out_34.setStyle("keyword");
    }
    return out_34;
  }

  /**
   * node is a SortFieldNode or an ErrorValueNode once the value is accepted, and stays null
   * otherwise. eofNode is set only when the input ends after a recognized field.
   */
  public static class SortPairASTNode extends ASTNode {
    public BranchNode node;
    public EofNode eofNode;

    public SortPairASTNode(ASTType astType) {
      super(astType);
    }
  }

  public static class SortDirASTNode extends ASTNode {
    /**
     * Stays false unless the asc alternative matched.
     */
    public boolean asc;

    public SortDirASTNode(ASTType astType) {
      super(astType);
    }
  }
}
