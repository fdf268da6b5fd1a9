/*
 * Parses a word list against the prefix trees of the keyword data. ruleTreeValue first runs
 * ruleTreeSuggest at the same position to collect completions around the caret. It then gathers
 * the following words up to a stop word and looks that lowercased path up tree by tree, stopping
 * at the first tree with values. ruleS builds nothing but an end-of-input symbol. Both tree rules
 * read their trees from the data object given at construction, and they hand results back through
 * symbols and the public fields of the returned node.
 */
package jetbrains.charisma.smartui.parser.search;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jetbrains.charisma.smartui.keyword.PrefixTrees;
import jetbrains.charisma.smartui.parser.filterCreator.Suggestable;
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
import jetbrains.mps.parser.runtime.lexer.LowerCaseCharIterable;
import jetbrains.mps.parser.runtime.lexer.Word;
import jetbrains.mps.parser.runtime.lexer.WordsIterable;
import jetbrains.mps.parser.runtime.prefixTree.IPredicate;
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterable;
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterator;

/**
 * Looks words up in the named prefix trees of the keyword bundle: TreeSuggest offers completions
 * at the caret, TreeValue takes the words up to a stop word as one path and finds its values.
 */
public class TreeSearchParser extends BaseParser {
  /**
   * Node types the rules tag their results with. TREE_VALUE nodes are TreeValueASTNode instances,
   * so callers can read the looked-up path and its values from them.
   */
  public static final ASTType<ASTNode> S = new ASTType<ASTNode>("S");
  public static final ASTType<ASTNode> TREE_SUGGEST = new ASTType<ASTNode>("TREE_SUGGEST");
  public static final ASTType<TreeValueASTNode> TREE_VALUE = new ASTType<TreeValueASTNode>("TREE_VALUE");

  /**
   * Supplies the map from tree key to prefix tree and the per-tree sort; every lookup in both tree
   * rules goes through it.
   */
  private PrefixTrees.Data data;

  public TreeSearchParser(PrefixTrees.Data data) {
    this.data = data;
  }

  @Override
  public ASTNode start(List<Word> words, int inPosition, int caret) {
    ASTNode out = ruleS(words, inPosition, caret);
    return out;
  }

  public ASTNode ruleS(List<Word> words, int inPosition, int caret) {
    fireNonTerminalEnter("S");
    ASTNode astNode = new ASTNode(S);
    // S consists of nothing but an end-of-input symbol at inPosition.
    Symbol eofSymbol = createEofSymbol(words, inPosition);
    astNode.setSymbol(words, eofSymbol);
    fireNonTerminalExit("S", astNode.accepted, words, inPosition, astNode.length);
    return astNode;
  }

  /**
   * Always accepted and consumes nothing. With a caret at or after this position (a negative caret
   * means parsing), the text from here to the caret is the prefix whose tree values are offered.
   */
  public ASTNode ruleTreeSuggest(List<Word> words, int inPosition, int caret, Iterable<String> treeKeys, IPredicate predicate, SuggestProcessor processor) {
    fireNonTerminalEnter("TreeSuggest");
    ASTNode astNode = new ASTNode(TREE_SUGGEST);
    // This symbol carries the suggestions; callers find them in its suggestItems.
    Symbol customSymbol = createCustomSymbol(inPosition);
    // Without a caret, no lookup happens and the symbol is stored with no suggestions.
    if (caret >= 0) {
      CharIterable key = null;
      int completionStart = -1;
      int completionEnd = -1;
      int count = ListSequence.fromList(words).count();
      // First case: a word exists at inPosition and starts at or before the caret. The caret must
      // then fall inside one of the words from here on.
      if (inPosition < count && ListSequence.fromList(words).getElement(inPosition).getStartOffset() <= caret) {
        int stopToken = -1;
        for (int tokenIndex = inPosition; tokenIndex < count; ++tokenIndex) {
          // The first word containing the caret ends the prefix. If no word contains it, key stays
          // null and nothing is suggested.
          if (ListSequence.fromList(words).getElement(tokenIndex).containsPosition(caret)) {
            stopToken = tokenIndex;
            break;
          }
        }
        if (stopToken != -1) {
          Word stopWord = ListSequence.fromList(words).getElement(stopToken);
          // The key runs from the word at inPosition through the caret word. The caret's offset
          // inside that word decides how much of it is taken: for words "fix", " ", "ver" starting
          // at 0, 3 and 4, a caret at 6 gives offset 2.
          key = new WordsIterable(words, inPosition, stopToken, caret - stopWord.getStartOffset());
          // Given the check above, this is always the start of the word at inPosition.
          completionStart = Math.min(ListSequence.fromList(words).getElement(inPosition).getStartOffset(), caret);
          // The range ends at the caret when the caret word is a space or the caret sits at its
          // start. Otherwise it covers the whole caret word, so a caret inside "ver" replaces all
          // of "ver".
          completionEnd = (stopWord.getType() == Word.Type.SPACE || caret == stopWord.getStartOffset() ? caret : stopWord.getEndOffset());
        }
      } else if (inPosition == count && caret == Word.getStartOffset(words, inPosition)) {
        key = CharIterable.EMPTY;
        completionStart = caret;
        completionEnd = caret;
      }
      if (key != null) {
        // The text handed to the processor is taken before lowercasing, so it keeps the user's
        // case.
        String matching = key.toString();
        List<SuggestItem> items = ListSequence.fromList(new ArrayList<SuggestItem>());
        // Keyed by option text, so the same option reached from different values or different
        // trees becomes a single item.
        Map<String, SuggestItemImpl> usedOptions = MapSequence.fromMap(new HashMap<String, SuggestItemImpl>());
        for (String treeKey : Sequence.fromIterable(treeKeys)) {
          // Keys with no tree in the data are skipped.
          PrefixIterable tree = MapSequence.fromMap(data.getPrefixGarden()).get(treeKey);
          if (tree == null) {
            continue;
          }
          PrefixIterator iterator = tree.prefixIterator();
          // The walk uses the lowercased key, and the values offered are the descendants of the
          // node it reaches that pass the predicate.
          iterator.move(new LowerCaseCharIterable(key));
          Iterable<Object> values = iterator.getDescendantValues(predicate);
          if (values == null) {
            continue;
          }
          // sorted per tree; an option met again marks the first item as multi-valued
          for (Object value : Sequence.fromIterable(data.sort(treeKey, Sequence.fromIterable(values).distinct()))) {
            if (!(value instanceof Suggestable)) {
              continue;
            }
            // The processor builds the item from the typed text and the replacement range, and may
            // return null to drop a value.
            SuggestItemImpl item = processor.getSuggestion((Suggestable) value, matching, completionStart, completionEnd);
            if (item == null) {
              continue;
            }
            // Items keep the order of first appearance: trees follow treeKeys order, and values
            // within a tree follow data.sort.
            SuggestItemImpl existing = MapSequence.fromMap(usedOptions).get(item.getOption());
            if (existing != null) {
              existing.setMultiValue();
            } else {
              MapSequence.fromMap(usedOptions).put(item.getOption(), item);
              ListSequence.fromList(items).addElement(item);
            }
          }
        }
        // Assigned only when a key was found, so the list may be empty but is never partly filled.
        customSymbol.suggestItems = items;
      }
    }
    astNode.setSymbol(words, customSymbol);
    fireNonTerminalExit("TreeSuggest", astNode.accepted, words, inPosition, astNode.length);
    return astNode;
  }

  /**
   * TreeSuggest, then every word up to the first stop word (a trailing space is left out) as one
   * path. Always accepted; treeValues holds the values of the first tree that has the path and a
   * value passing the predicate, and stays empty when none does.
   */
  public TreeValueASTNode ruleTreeValue(List<Word> words, int inPosition, int caret, Iterable<String> treeKeys, IPredicate predicate, Iterable<String> stopWords, SuggestProcessor processor) {
    fireNonTerminalEnter("TreeValue");
    TreeValueASTNode astNode = new TreeValueASTNode(TREE_VALUE);
    // Both parts start at inPosition, because the suggest part takes no words.
    int concatPosition = inPosition;
    Symbol concatSymbol = createConcatenationSymbol(concatPosition);
    // Runs before the path lookup, so completions are collected even when the path finds nothing.
    ASTNode sSymbol = ruleTreeSuggest(words, concatPosition, caret, treeKeys, predicate, processor);
    concatSymbol.append(sSymbol);
    if (sSymbol.accepted) {
      Symbol customSymbol = createCustomSymbol(concatPosition);
      int count = ListSequence.fromList(words).count();
      // Extends over words until a stop word or the end of the list. For "fix bug , x" with stop
      // word ",", the run is "fix", " ", "bug", " ".
      while (customSymbol.position + customSymbol.length < count && !(isStopWord(words, customSymbol.position + customSymbol.length, stopWords))) {
        customSymbol.length++;
      }
      // Drops one trailing space, so the example above yields the path "fix bug"; only a single
      // space is removed.
      if (customSymbol.length > 0 && ListSequence.fromList(words).getElement(customSymbol.position + customSymbol.length - 1).getType() == Word.Type.SPACE) {
        customSymbol.length--;
      }
      // A stop word right at inPosition leaves the length at 0, so identifier, treeKey and
      // treeValues stay unset.
      if (customSymbol.length > 0) {
        // identifier keeps the text as typed, while the lookup below uses the lowercased form.
        astNode.identifier = Word.toString(words, customSymbol.position, customSymbol.position + customSymbol.length - 1);
        CharIterable pathInTree = new LowerCaseCharIterable(new WordsIterable(words, customSymbol.position, customSymbol.position + customSymbol.length - 1));
        // Trees are tried in treeKeys order, and only values stored at the exact path count here,
        // unlike the descendant lookup for suggestions.
        for (String treeKey : Sequence.fromIterable(treeKeys)) {
          PrefixIterable tree = MapSequence.fromMap(data.getPrefixGarden()).get(treeKey);
          if (tree == null) {
            continue;
          }
          PrefixIterator iterator = tree.prefixIterator();
          iterator.move(pathInTree);
          Iterable<Object> values = iterator.getValues(predicate);
          if (values != null && Sequence.fromIterable(values).isNotEmpty()) {
            // Duplicates are removed, and treeKey records which tree answered; when no tree
            // answers, treeKey stays null.
            ListSequence.fromList(astNode.treeValues).addSequence(Sequence.fromIterable(values).distinct());
            astNode.treeKey = treeKey;
            break;
          }
        }
      }
      // The words of the path, possibly none, are added to the node's length, and acceptance
      // follows the custom symbol.
      concatSymbol.append(customSymbol);
      concatSymbol.accepted = customSymbol.accepted;
      concatSymbol.length += customSymbol.length;
    }
    astNode.setSymbol(words, concatSymbol);
    fireNonTerminalExit("TreeValue", astNode.accepted, words, inPosition, astNode.length);
    return astNode;
  }

  /**
   * Stop words are compared with the word text as typed. The stop word ".." is matched by two
   * adjacent "." words.
   */
  private static boolean isStopWord(List<Word> words, int position, Iterable<String> stopWords) {
    String w = ListSequence.fromList(words).getElement(position).getWord();
    if (Sequence.fromIterable(stopWords).contains(w)) {
      return true;
    }
    // For a ".", the next word must also be "." when ".." is a stop word, so a "." that is the
    // last word never matches "..".
    return ".".equals(w) && Sequence.fromIterable(stopWords).contains("..") && position + 1 < ListSequence.fromList(words).count() && ".".equals(ListSequence.fromList(words).getElement(position + 1).getWord());
  }

  /**
   * Result of ruleTreeValue. treeValues starts empty and is filled at most once.
   */
  public static class TreeValueASTNode extends ASTNode {
    public String identifier;
    public String treeKey;
    public List<Object> treeValues = ListSequence.fromList(new ArrayList<Object>());

    public TreeValueASTNode(ASTType astType) {
      super(astType);
    }
  }
}
