/*
 * Parses lists of tokens for search queries against a set of prefix trees, looked up by string
 * key, and offers completions as it goes. The entry rule only builds an end-of-input node. The
 * tree rules are public, and each caller passes in the tree keys, a predicate that filters values
 * and a suggestion callback. Both value rules first run the suggestion rule at their start
 * position, which gathers completions from every listed tree when a caret is given. Then one rule
 * takes the longest run of tokens that any tree resolves, and the other takes all text up to a
 * stop word and looks it up whole. The values found go into an IdentifierNode, and the node's
 * style shows whether a match was found.
 */
package jetbrains.charisma.smartui.parser.search;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jetbrains.charisma.smartui.keyword.KeyWordBundle;
import jetbrains.charisma.smartui.parser.filterCreator.Suggestable;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime.YieldingIterator;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ISequenceClosure;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.base.BaseParser;
import jetbrains.mps.parser.runtime.base.SuggestItem;
import jetbrains.mps.parser.runtime.base.SuggestItemImpl;
import jetbrains.mps.parser.runtime.context.ASTNode;
import jetbrains.mps.parser.runtime.context.ASTType;
import jetbrains.mps.parser.runtime.context.Symbol;
import jetbrains.mps.parser.runtime.lexer.CharIterable;
import jetbrains.mps.parser.runtime.lexer.CharSequenceIterable;
import jetbrains.mps.parser.runtime.lexer.LowerCaseCharIterable;
import jetbrains.mps.parser.runtime.lexer.Word;
import jetbrains.mps.parser.runtime.lexer.WordsIterable;
import jetbrains.mps.parser.runtime.prefixTree.IPredicate;
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterable;
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterator;

public class TreeSearchParser extends BaseParser {
  public static final ASTType<ASTNode> S = new ASTType<ASTNode>("S");
  public static final ASTType<TreeValueGreedASTNode> TREE_VALUE_GREED = new ASTType<TreeValueGreedASTNode>("TREE_VALUE_GREED");
  public static final ASTType<TreeValueFixedASTNode> TREE_VALUE_FIXED = new ASTType<TreeValueFixedASTNode>("TREE_VALUE_FIXED");
  public static final ASTType<TreeSuggestASTNode> TREE_SUGGEST = new ASTType<TreeSuggestASTNode>("TREE_SUGGEST");

  /**
   * Tree key to prefix tree. The rules fetch each tree with get(treeKey) and call prefixIterator()
   * on the result with no check, so every key a caller passes in treeKeys must be present in this
   * map.
   */
  private Map<String, PrefixIterable> prefixGarden;

  /**
   * Keeps a reference to the caller's map rather than a copy, so later changes to that map are
   * seen by every rule.
   */
  public TreeSearchParser(Map<String, PrefixIterable> prefixTree) {
    prefixGarden = prefixTree;
  }

  @Override
  public ASTNode start(List<Word> words, int inPosition, int caret) {
    ASTNode out = ruleS(words, inPosition, caret);
    return out;
  }

  /**
   * Builds only an end-of-input symbol at inPosition and calls none of the tree rules.
   */
  public ASTNode ruleS(List<Word> words, int inPosition, int caret) {
    fireNonTerminalEnter("S");
    ASTNode astNode = new ASTNode(S);
    Symbol eofSymbol = createEofSymbol(words, inPosition);
    astNode.setSymbol(words, eofSymbol);

    fireNonTerminalExit("S", astNode.accepted, words, inPosition, astNode.length);
    return astNode;
  }

  public static class TreeValueGreedASTNode extends ASTNode {

    public IdentifierNode node;

    public TreeValueGreedASTNode(ASTType astType) {
      super(astType);
    }
  }

  /**
   * Matches the longest run of tokens, starting right after the suggestion prefix, that resolves
   * to values accepted by predicate in any of the trees named by treeKeys. Returns early,
   * unaccepted, if the suggestion rule rejects.
   */
  public TreeValueGreedASTNode ruleTreeValueGreed(List<Word> words, int inPosition, int caret, final Iterable<String> treeKeys, final IPredicate predicate, _FunctionTypes._void_P1_E0<? super SuggestItemImpl> processSuggest, String expectedStyle) {
    fireNonTerminalEnter("TreeValueGreed");
    TreeValueGreedASTNode astNode = new TreeValueGreedASTNode(TREE_VALUE_GREED);
    Symbol concatSymbol;
    int concatPosition = inPosition;
    concatenation:
    {
      concatSymbol = createConcatenationSymbol(concatPosition);
      {
        TreeSuggestASTNode sSymbol = ruleTreeSuggest(words, concatPosition, caret, treeKeys, predicate, processSuggest);
        astNode.addChild(sSymbol);

        concatSymbol.append(sSymbol);
        if (sSymbol.accepted) {
          concatSymbol.length += sSymbol.length;
          concatPosition += sSymbol.length;
        } else {
          break concatenation;
        }
      }
      // longest run of tokens that resolves to values in any of the trees
      {
        Symbol customSymbol = createCustomSymbol(concatPosition);
        customSymbol.accepted = false;
        int bestLength = 0;
        // Holds the value iterator of the best match so far; it is drained only after every tree
        // has been walked.
        Iterator<Object> treeValuesItr = null;
        for (String treeKey : Sequence.fromIterable(treeKeys)) {
          PrefixIterator iterator = MapSequence.fromMap(prefixGarden).get(treeKey).prefixIterator();
          // Walks one token at a time, lowercased, down the current tree, and stops at the first
          // token the tree cannot follow. Space tokens are part of the path, so with values at
          // "new" and at "new york", the tokens "new", " ", "york" give a best length of 1 and
          // then 3.
          for (int tokenIndex = customSymbol.position; tokenIndex < ListSequence.fromList(words).count(); ++tokenIndex) {
            Word token = ListSequence.fromList(words).getElement(tokenIndex);
            if (iterator.move(new LowerCaseCharIterable(new CharSequenceIterable(token.getWord())))) {
              Iterator<Object> candidates = Sequence.fromIterable(iterator.getValues(predicate)).iterator();
              if (candidates.hasNext()) {
                // Uses a strict comparison, so when two trees match runs of the same length, the
                // tree listed first in treeKeys keeps the match.
                if ((tokenIndex - customSymbol.position + 1) > bestLength) {
                  bestLength = tokenIndex - customSymbol.position + 1;
                  customSymbol.accepted = true;
                  treeValuesItr = candidates;
                }

              }
            } else {
              break;
            }
          }
        }
        if (bestLength > 0) {
          customSymbol.length = bestLength;
          astNode.node = new IdentifierNode(words, customSymbol.position, customSymbol.length);
          List<Object> treeValues = ListSequence.fromList(new ArrayList<Object>(2));
          // The first next() cannot fail, because a candidate iterator is stored only after
          // hasNext() returned true.
          ListSequence.fromList(treeValues).addElement(treeValuesItr.next());
          while (treeValuesItr.hasNext()) {
            ListSequence.fromList(treeValues).addElement(treeValuesItr.next());
          }
          astNode.node.setValues(treeValues);
        }
        concatSymbol.append(customSymbol);
        concatSymbol.accepted = customSymbol.accepted;
        concatSymbol.length += customSymbol.length;
      }
    }

    astNode.setSymbol(words, concatSymbol);
    fireNonTerminalExit("TreeValueGreed", astNode.accepted, words, inPosition, astNode.length);
    astNode.setStyle((astNode.node != null ? expectedStyle : null));
    return astNode;
  }

  public static class TreeValueFixedASTNode extends ASTNode {

    public IdentifierNode idNode;
    public TextNode erNode;

    public TreeValueFixedASTNode(ASTType astType) {
      super(astType);
    }
  }

  /**
   * Takes every token after the suggestion prefix up to the first stop word and looks up the whole
   * text in each tree. A match becomes idNode; text that no tree resolves becomes erNode.
   */
  public TreeValueFixedASTNode ruleTreeValueFixed(List<Word> words, int inPosition, int caret, final Iterable<String> treeKeys, final IPredicate predicate, final Iterable<String> stopWords, _FunctionTypes._void_P1_E0<? super SuggestItemImpl> processSuggest, String expectedStyle) {
    fireNonTerminalEnter("TreeValueFixed");
    TreeValueFixedASTNode astNode = new TreeValueFixedASTNode(TREE_VALUE_FIXED);
    Symbol concatSymbol;
    int concatPosition = inPosition;
    concatenation:
    {
      concatSymbol = createConcatenationSymbol(concatPosition);
      {
        TreeSuggestASTNode sSymbol = ruleTreeSuggest(words, concatPosition, caret, treeKeys, predicate, processSuggest);
        astNode.addChild(sSymbol);

        concatSymbol.append(sSymbol);
        if (sSymbol.accepted) {
          concatSymbol.length += sSymbol.length;
          concatPosition += sSymbol.length;
        } else {
          break concatenation;
        }
      }
      // all tokens up to the first stop word, without a trailing space
      {
        Symbol customSymbol = createCustomSymbol(concatPosition);
        // When the start is already past the last token, the custom symbol is appended unchanged
        // and neither idNode nor erNode is set.
        if (customSymbol.position < ListSequence.fromList(words).count()) {
          customSymbol.length = 0;
          while ((customSymbol.position + customSymbol.length) < ListSequence.fromList(words).count()) {
            String w = ListSequence.fromList(words).getElement(customSymbol.position + customSymbol.length).getWord();
            // Stop words are compared with the raw token text using contains, so the match is
            // exact and case-sensitive, unlike the lowercased tree lookup.
            if (Sequence.fromIterable(stopWords).contains(w)) {
              break;
            }
            customSymbol.length++;
          }
          // Drops one trailing space token. For "new", " ", "york", " ", "in" with stop word "in",
          // the loop stops at length 4, and this step trims it to 3.
          if ((customSymbol.length > 0) && (ListSequence.fromList(words).getElement(customSymbol.position + customSymbol.length - 1).getType() == Word.Type.SPACE)) {
            customSymbol.length--;
          }
          if (customSymbol.length > 0) {
            // The end index passed here is position + length - 1, the last token taken, and the
            // text is lowercased to match the keys in the trees.
            CharIterable pathInTree = new LowerCaseCharIterable(new WordsIterable(words, customSymbol.position, customSymbol.position + customSymbol.length - 1));
            List<Object> treeValues = null;
            // Trees are tried in treeKeys order. A tree that lacks the path is skipped, and the
            // first tree with values that pass predicate wins.
            for (String treeKey : Sequence.fromIterable(treeKeys)) {
              PrefixIterator iterator = MapSequence.fromMap(prefixGarden).get(treeKey).prefixIterator();
              boolean containsNode = iterator.move(pathInTree);
              if (!(containsNode)) {
                continue;
              }
              treeValues = Sequence.fromIterable(iterator.getValues(predicate)).toListSequence();
              if (ListSequence.fromList(treeValues).isNotEmpty()) {
                astNode.idNode = new IdentifierNode(words, customSymbol.position, customSymbol.length);
                astNode.idNode.setValues(treeValues);
                break;
              }
            }
            // treeValues stays null when no tree holds the path, and holds the last empty list
            // when trees hold it but no values pass predicate.
            if (ListSequence.fromList(treeValues).isEmpty()) {
              astNode.erNode = new TextNode(words, customSymbol.position, customSymbol.length);
            }
          }
        }
        concatSymbol.append(customSymbol);
        concatSymbol.accepted = customSymbol.accepted;
        concatSymbol.length += customSymbol.length;
      }
    }

    astNode.setSymbol(words, concatSymbol);
    fireNonTerminalExit("TreeValueFixed", astNode.accepted, words, inPosition, astNode.length);
    // The style is "error" whenever no tree value was found, which includes the case where no text
    // was taken.
    astNode.setStyle((astNode.idNode != null ? expectedStyle : "error"));
    return astNode;
  }

  public static class TreeSuggestASTNode extends ASTNode {

    public IdentifierNode node;

    public TreeSuggestASTNode(ASTType astType) {
      super(astType);
    }
  }

  /**
   * Gathers completions only when caret is non-negative, and stores them as lazy suggestion
   * sequences on the symbol it returns. The key is the text from inPosition up to the caret.
   */
  public TreeSuggestASTNode ruleTreeSuggest(List<Word> words, int inPosition, final int caret, final Iterable<String> treeKeys, final IPredicate predicate, final _FunctionTypes._void_P1_E0<? super SuggestItemImpl> processSuggest) {
    fireNonTerminalEnter("TreeSuggest");
    TreeSuggestASTNode astNode = new TreeSuggestASTNode(TREE_SUGGEST);
    Symbol customSymbol;
    {
      customSymbol = createCustomSymbol(inPosition);
      if (caret >= 0) {
        CharIterable key = null;
        // Wrapped so the anonymous selector below can read values that are assigned after it is
        // declared in scope.
        final Wrappers._int completionStart = new Wrappers._int(-1);
        final Wrappers._int completionEnd = new Wrappers._int(-1);
        if (customSymbol.position < ListSequence.fromList(words).count() && ListSequence.fromList(words).getElement(customSymbol.position).getStartOffset() <= caret) {
          int stopToken = -1;
          // Looks for the first token from the start that contains the caret. If none does, key
          // stays null and no suggestions are added.
          for (int tokenIndex = customSymbol.position; tokenIndex < ListSequence.fromList(words).count(); ++tokenIndex) {
            if (ListSequence.fromList(words).getElement(tokenIndex).containsPosition(caret)) {
              stopToken = tokenIndex;
              break;
            }
          }
          if (stopToken != -1) {
            // The key runs from the start token through stopToken, cut at the caret's offset
            // inside stopToken, so only the text left of the caret is matched.
            key = new WordsIterable(words, customSymbol.position, stopToken, caret - ListSequence.fromList(words).getElement(stopToken).getStartOffset());
            // Because the first token starts at or before the caret, this min resolves to that
            // token's start offset.
            completionStart.value = Math.min(ListSequence.fromList(words).getElement(customSymbol.position).getStartOffset(), caret);
            // With the caret inside a word, the completion replaces the whole word up to its end.
            // With the caret on a space or at a token's start, it ends at the caret.
            completionEnd.value = (ListSequence.fromList(words).getElement(stopToken).getType() == Word.Type.SPACE || caret == ListSequence.fromList(words).getElement(stopToken).getStartOffset() ? caret : ListSequence.fromList(words).getElement(stopToken).getEndOffset());
          }
        } else if (customSymbol.position == ListSequence.fromList(words).count() && caret == Word.getStartOffset(words, customSymbol.position)) {
          key = CharIterable.EMPTY;
          completionStart.value = caret;
          completionEnd.value = caret;
        }
        if (key != null) {
          for (String treeKey : Sequence.fromIterable(treeKeys)) {
            PrefixIterable<Suggestable> tree = MapSequence.fromMap(prefixGarden).get(treeKey);
            PrefixIterator<Suggestable> iterator = tree.prefixIterator();
            // The result of move is not checked, so the descendant values that follow depend on
            // how the prefix iterator behaves for a path it lacks.
            iterator.move(new LowerCaseCharIterable(key));
            Iterable<Suggestable> values = iterator.getDescendantValues(predicate);
            final String matching = key.toString();
            final Iterable<Suggestable> suggestItems = KeyWordBundle.sort(treeKey, values);
            // Items are sorted per tree key, duplicates are removed, and each is turned into a
            // suggestion for the replace range. processSuggest, when non-null, sees each
            // suggestion as it is created.
            final Iterable<SuggestItemImpl> suggestItemImpls = Sequence.fromIterable(suggestItems).distinct().select(new ISelector<Suggestable, SuggestItemImpl>() {
              public SuggestItemImpl select(Suggestable it) {
                SuggestItemImpl si = it.getSuggestion(matching, completionStart.value, completionEnd.value);
                if (processSuggest != null) {
                  processSuggest.invoke(si);
                }
                return si;
              }
            });
            // suggestions sharing an option are yielded once, the first one marked as multi-valued
            customSymbol.suggestItems = Sequence.fromIterable(customSymbol.suggestItems).concat(Sequence.fromIterable(Sequence.<SuggestItem>fromClosure(new ISequenceClosure<SuggestItem>() {
              public Iterable<SuggestItem> iterable() {
                return new Iterable<SuggestItem>() {
                  public Iterator<SuggestItem> iterator() {
                    // A new iterator, with a fresh usedOptions map, is built on every enumeration,
                    // so the removal of shared options starts over each time.
                    return new YieldingIterator<SuggestItem>() {
                      // Resume state: 0 sets up, 6 takes the next item, 5 marks an earlier item, 4
                      // records and yields, 7 resumes after a yield, 2 tests for more items, 1
                      // ends.
                      private int __CP__ = 0;
                      private Map<String, SuggestItemImpl> usedOptions;
                      private SuggestItemImpl existingSuggest;
                      private SuggestItemImpl it;
                      private Iterator<SuggestItemImpl> itIterator;

                      @Override
                      protected boolean moveToNext() {
                        do {
                          switch (this.__CP__) {
                            case -1:
                              assert false : "Internal error";
                              return false;
                            case 0:
                              this.usedOptions = MapSequence.fromMap(new HashMap<String, SuggestItemImpl>());
                              this.itIterator = Sequence.fromIterable(suggestItemImpls).iterator();
                              this.__CP__ = (this.itIterator.hasNext() ? 6 : 1);
                              continue;
                            case 1:
                              return false;
                            case 6:
                              this.it = this.itIterator.next();
                              this.existingSuggest = MapSequence.fromMap(this.usedOptions).get(this.it.getOption());
                              this.__CP__ = (this.existingSuggest != null ? 5 : 4);
                              continue;
                            // This item's option was already yielded; that earlier item, which the
                            // consumer may already hold, is marked multi-valued instead of
                            // yielding a duplicate.
                            case 5:
                              this.existingSuggest.setMultiValue();
                              this.__CP__ = 2;
                              continue;
                            case 2:
                              this.__CP__ = (this.itIterator.hasNext() ? 6 : 1);
                              continue;
                            // The first item seen for an option is remembered and yielded, and
                            // control returns to the consumer here.
                            case 4:
                              MapSequence.fromMap(this.usedOptions).put(this.it.getOption(), this.it);
                              this.yield(this.it);
                              this.__CP__ = 7;
                              return true;
                            case 7:
                              this.__CP__ = 2;
                              continue;
                            default:
                              return false;
                          }
                        } while (true);
                      }
                    };
                  }
                };
              }
            })));
          }
        }
      }

    }

    // The suggestions attached above travel with this symbol; its acceptance and length come from
    // createCustomSymbol, as this rule changes neither.
    astNode.setSymbol(words, customSymbol);
    fireNonTerminalExit("TreeSuggest", astNode.accepted, words, inPosition, astNode.length);
    return astNode;
  }
}
