/*
 * Produces autocomplete suggestions for a search query from prefix trees held in a KeyWordBundle.
 * Each public static entry point builds a provider and gives it tree keys, a value predicate, the
 * character range a suggestion will replace and a postprocessor that sets prefix, suffix and
 * caret. It then runs complete, createNew or replaceWithNew, which walk each named tree inside
 * keyWordBundle.read. collectFromNode gathers matching values against a shared result budget, and
 * add turns each new Suggestable into a Suggestion. add reads completionStart, completionEnd,
 * matchingText and postprocessor, so these must be set before a walk, while suggestItems and
 * alreadyAdded accumulate across all walks on one provider.
 */
package jetbrains.charisma.smartui.parser.search;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.KeyWordBundle;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.parser.filterCreator.Suggestable;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.smartui.suggest.Suggestion;
import jetbrains.charisma.smartui.suggest.SuggestionType;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.parser.runtime.base.SuggestItem;
import jetbrains.mps.parser.runtime.lexer.CharSequenceIterable;
import jetbrains.mps.parser.runtime.lexer.LowerCaseCharIterable;
import jetbrains.mps.parser.runtime.lexer.Word;
import jetbrains.mps.parser.runtime.prefixTree.AndPredicate;
import jetbrains.mps.parser.runtime.prefixTree.IPredicate;
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterable;
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterator;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public class SuggestItemProvider {
  private KeyWordBundle keyWordBundle;
  /**
   * Keys into the map handed over by keyWordBundle.read, walked in order until the result budget
   * runs out; completeAny swaps them between walks.
   */
  private Iterable<String> treeKeys;
  /**
   * Filter passed to getValues and getDescendantValues; completeAny reassigns it before each of
   * its walks.
   */
  private IPredicate predicate;

  /**
   * Character range of the query text that a chosen suggestion replaces, handed to every
   * Suggestion built by add.
   */
  private int completionStart;
  private int completionEnd;
  /**
   * Results in the order they were added, shared by every walk on this provider and returned as
   * the answer.
   */
  private List<SuggestItem> suggestItems;
  /**
   * Values already turned into suggestions, so a value reached through several trees or several
   * walks is suggested only once.
   */
  private Set<Suggestable> alreadyAdded;
  /**
   * Query text from the start token up to the caret, or empty for a fresh insertion; passed to
   * getSuggestion.
   */
  private String matchingText;
  /**
   * Optional hook run on each new Suggestion before it is stored; when null, suggestions are kept
   * as built.
   */
  private _FunctionTypes._void_P1_E0<? super Suggestion> postprocessor;

  public SuggestItemProvider(KeyWordBundle keyWordBundle, Iterable<String> treeKeys, IPredicate predicate) {
    this.keyWordBundle = keyWordBundle;
    this.treeKeys = treeKeys;
    this.predicate = predicate;
    this.suggestItems = ListSequence.fromList(new ArrayList<SuggestItem>());
    this.alreadyAdded = SetSequence.fromSet(new HashSet<Suggestable>());
  }

  /**
   * Matches the words from startToken up to the caret against each tree and collects values at and
   * below the node reached. position is a character offset and startToken a token index. If no
   * token at or after startToken spans the caret, nothing is searched and the current suggestItems
   * is returned unchanged.
   */
  private Iterable<SuggestItem> complete(final int position, int maxResults, final List<Word> words, final int startToken) {
    // Wrapped so the anonymous callback below can update the remaining budget.
    final Wrappers._int maxResultsRef = new Wrappers._int(maxResults);

    final Wrappers._int stopToken = new Wrappers._int(-1);
    final Wrappers._int stopOffset = new Wrappers._int(-1);
    // Finds the first token whose span holds the caret, both ends inclusive; e.g. a token at
    // 12..17 with the caret at 15 gives stopOffset 3.
    for (int token = startToken; token < ListSequence.fromList(words).count(); token++) {
      if (ListSequence.fromList(words).getElement(token).getStartOffset() <= position && position <= ListSequence.fromList(words).getElement(token).getEndOffset()) {
        stopToken.value = token;
        stopOffset.value = position - ListSequence.fromList(words).getElement(token).getStartOffset();
        break;
      }
    }
    if (stopToken.value != -1) {
      // Widens the replaced range when the caret lies past its end: to the caret if the start
      // token is a space, otherwise to the start token's end.
      if (position > completionEnd) {
        completionEnd = (ListSequence.fromList(words).getElement(startToken).getType() == Word.Type.SPACE ? position : ListSequence.fromList(words).getElement(startToken).getEndOffset());
      }
      keyWordBundle.read(new _FunctionTypes._return_P1_E0<String, Map<String, PrefixIterable>>() {
        public String invoke(Map<String, PrefixIterable> prefixGarden) {
          // Covers the tokens from startToken to the caret's token, cutting the last one at
          // stopOffset.
          matchingText = Word.toString(words, startToken, stopToken.value, stopOffset.value);
          for (String treeKey : Sequence.fromIterable(treeKeys)) {
            PrefixIterable<Object> tree = MapSequence.fromMap(prefixGarden).get(treeKey);
            PrefixIterator<Object> iterator = tree.prefixIterator();
            // Descends one token at a time in lowercase; the caret's token contributes only its
            // part before the caret, so typing 'maj' inside 'major' moves by 'maj'.
            for (int tokenIndex = startToken; tokenIndex <= stopToken.value; tokenIndex++) {
              String word = ListSequence.fromList(words).getElement(tokenIndex).getWord();
              String key = (tokenIndex == stopToken.value ? StringUtils.substring(word, 0, stopOffset.value) : word);
              // A failed move ends the descent early.
              if (!(iterator.move(new LowerCaseCharIterable(new CharSequenceIterable(key))))) {
                break;
              }
            }

            // The remaining budget carries over to the next tree, and once it reaches zero the
            // other trees are skipped.
            maxResultsRef.value = collectFromNode(iterator, maxResultsRef.value, treeKey);
            if (maxResultsRef.value <= 0) {
              break;
            }
          }
          return null;
        }
      });
    }
    return suggestItems;
  }

  /**
   * Walks every tree from its root for an insertion at the caret: the replaced range collapses to
   * position and matchingText is empty, so any value passing the predicate qualifies.
   */
  private Iterable<SuggestItem> createNew(final int position, int maxResults) {
    final Wrappers._int maxResultsRef = new Wrappers._int(maxResults);

    this.completionStart = position;
    this.completionEnd = position;
    keyWordBundle.read(new _FunctionTypes._return_P1_E0<String, Map<String, PrefixIterable>>() {
      public String invoke(Map<String, PrefixIterable> prefixGarden) {
        for (String treeKey : Sequence.fromIterable(treeKeys)) {
          PrefixIterable tree = MapSequence.fromMap(prefixGarden).get(treeKey);
          matchingText = "";
          PrefixIterator iterator = tree.prefixIterator();

          maxResultsRef.value = collectFromNode(iterator, maxResultsRef.value, treeKey);
          if (maxResultsRef.value <= 0) {
            break;
          }
        }
        return null;
      }
    });
    return suggestItems;
  }

  /**
   * Same root-level walk as createNew, but keeps the completionStart and completionEnd the caller
   * already set, so a suggestion replaces that range.
   */
  private Iterable<SuggestItem> replaceWithNew(int maxResults) {
    final Wrappers._int maxResultsRef = new Wrappers._int(maxResults);

    keyWordBundle.read(new _FunctionTypes._return_P1_E0<String, Map<String, PrefixIterable>>() {
      public String invoke(Map<String, PrefixIterable> prefixGarden) {
        for (String treeKey : Sequence.fromIterable(treeKeys)) {
          PrefixIterable tree = MapSequence.fromMap(prefixGarden).get(treeKey);
          matchingText = "";
          PrefixIterator iterator = tree.prefixIterator();

          maxResultsRef.value = collectFromNode(iterator, maxResultsRef.value, treeKey);
          if (maxResultsRef.value <= 0) {
            break;
          }
        }
        return null;
      }
    });
    return suggestItems;
  }

  /**
   * Adds the value stored exactly at the iterator's node first, then sorted descendants, and
   * returns the budget that is left.
   */
  private int collectFromNode(PrefixIterator iterator, int maxResults, String treeKey) {
    Iterable<Object> values;
    values = iterator.getValues(this.predicate);
    // Only the first exact value is used, and it costs budget only if it was new.
    if (Sequence.fromIterable(values).isNotEmpty() && add(Sequence.fromIterable(values).first())) {
      maxResults--;
    }
    // Fetches extra to make up for values add will skip as already seen; e.g. budget 5 with 3
    // values already added takes 8 descendants.
    values = Sequence.fromIterable(iterator.getDescendantValues(this.predicate)).take(maxResults + SetSequence.fromSet(alreadyAdded).count());
    // Sorting happens after the take, so only the fetched slice is ordered, by rules chosen per
    // tree key.
    values = KeyWordBundle.sort(treeKey, values);
    for (Object value : Sequence.fromIterable(values)) {
      // Budget drops only for newly added values, and the loop ends as soon as it reaches zero.
      if (add(value) && --maxResults <= 0) {
        break;
      }
    }
    return maxResults;
  }

  /**
   * Returns true only for a value not suggested before; every value must be a Suggestable for the
   * cast to succeed. The Suggestion is built from the current matchingText and range fields, so
   * changing those between walks changes how later suggestions are anchored.
   */
  private boolean add(Object value) {
    Suggestable suggestable = (Suggestable) value;
    if (!(SetSequence.fromSet(alreadyAdded).contains(suggestable))) {
      SetSequence.fromSet(alreadyAdded).addElement(suggestable);
      Suggestion suggestion = suggestable.getSuggestion(matchingText, completionStart, completionEnd);
      if (postprocessor != null) {
        postprocessor.invoke(suggestion);
      }
      ListSequence.fromList(suggestItems).addElement(suggestion);
      return true;
    } else {
      return false;
    }
  }

  /**
   * Completes a field value spanning firstNode through lastNode. Node start offsets and lengths
   * are token indices into the shared word list, while char offsets are character positions.
   * excludeFirst and excludeLast keep the boundary node out of the matched and replaced text. The
   * suggest context set on firstNode is cleared before returning.
   */
  public static Iterable<SuggestItem> completeFieldValue(int position, Context context, int maxResults, KeyWordBundle keyWordBundle, Iterable<String> treeKeys, LeafNode firstNode, boolean excludeFirst, LeafNode lastNode, boolean excludeLast) {
    firstNode.setupSuggestContext(context);
    // Values must both fit the context and pass CanReadIssuePredicate.
    IPredicate p = new AndPredicate(new MatchContextPredicate(context), CanReadIssuePredicate.get());

    final SuggestItemProvider provider = new SuggestItemProvider(keyWordBundle, treeKeys, p);

    int startToken = firstNode.getStartOffset();
    List<Word> words = firstNode.getWords();
    if (excludeFirst) {
      startToken += firstNode.getLength();
    }
    // Options containing a space are wrapped as '{...} '; e.g. completionStart 10 and 'Major bug'
    // (9 chars) put the caret at 10+9+3=22, after the trailing space. Single words get one
    // trailing space and the caret one past the option.
    provider.postprocessor = new _FunctionTypes._void_P1_E0<Suggestion>() {
      public void invoke(Suggestion suggestion) {
        int caretPosition = suggestion.getCompletionStart() + suggestion.getOption().length();
        if (suggestion.getOption().contains(" ")) {
          suggestion.setPrefix("{");
          suggestion.setSuffix("} ");
          caretPosition += 3;
        } else {
          suggestion.setSuffix(" ");
          caretPosition++;
        }
        suggestion.setCaretPosition(caretPosition);
      }
    };

    provider.completionStart = (excludeFirst ? firstNode.getCharEndOffset() : firstNode.getCharStartOffset());
    // Token index just past the replaced nodes.
    int stopToken = lastNode.getStartOffset() + (excludeLast ? 0 : lastNode.getLength());
    // A space token right after the nodes is swallowed into the range; any other token marks where
    // the range ends. With no token left, the range ends at the last token's end.
    if (stopToken < ListSequence.fromList(words).count()) {
      provider.completionEnd = (ListSequence.fromList(words).getElement(stopToken).getType() == Word.Type.SPACE ? ListSequence.fromList(words).getElement(stopToken).getEndOffset() : ListSequence.fromList(words).getElement(stopToken).getStartOffset());
    } else {
      provider.completionEnd = ListSequence.fromList(words).getElement(stopToken - 1).getEndOffset();
    }
    // The replaced range always reaches at least the caret.
    provider.completionEnd = Math.max(provider.completionEnd, position);

    // When the value opens with '{' and the caret is past it, matching starts at the next token so
    // the brace is not compared with tree keys.
    if (startToken < ListSequence.fromList(words).count() && ObjectUtils.equals(ListSequence.fromList(words).getElement(startToken).getWord(), "{") && position >= ListSequence.fromList(words).getElement(startToken).getEndOffset()) {
      startToken++;
    }

    // With no token left to match, for example when excludeFirst skips the rest of the input, a
    // root-level walk replaces the range computed above.
    if (startToken < ListSequence.fromList(words).count()) {
      provider.complete(position, maxResults, words, startToken);
    } else {
      provider.replaceWithNew(maxResults);
    }
    firstNode.clearSuggestContext(context);
    return provider.suggestItems;
  }

  /**
   * Suggests a new value for the given category at the caret, from that category's tree keys. The
   * sort-by category uses SortCategoryPredicate; every other category requires a context match and
   * CanReadIssuePredicate. prependSpace, appendComma and appendSpace shape the text placed around
   * the inserted option.
   */
  public static Iterable<SuggestItem> newField(int position, Context context, int maxResults, KeyWordBundle keyWordBundle, BaseField category, ParseNode referenceNode, final boolean prependSpace, final boolean appendComma, final boolean appendSpace) {
    referenceNode.setupSuggestContext(context);
    IPredicate p;
    if (category != PredefinedField.SORT_BY) {
      p = new AndPredicate(new MatchContextPredicate(context), CanReadIssuePredicate.get());
    } else {
      p = SortCategoryPredicate.get();
    }

    SuggestItemProvider provider = new SuggestItemProvider(keyWordBundle, category.getTreeKeys(), p);

    // One builder is reused for prefix and suffix; setLength(0) empties it before each part.
    final StringBuilder builder = new StringBuilder();
    provider.postprocessor = new _FunctionTypes._void_P1_E0<Suggestion>() {
      public void invoke(Suggestion suggestion) {
        boolean complex = suggestion.getOption().contains(" ");
        int caretPosition = suggestion.getCompletionStart() + suggestion.getOption().length();
        builder.setLength(0);

        // Prefix is an optional space followed by '{' for options containing a space.
        if (prependSpace) {
          builder.append(" ");
          caretPosition++;
        }
        if (complex) {
          builder.append("{");
          caretPosition++;
        }
        suggestion.setPrefix(builder.toString());
        builder.setLength(0);

        // Suffix closes the brace, then optionally adds a comma and a space, in that order.
        if (complex) {
          builder.append("}");
          caretPosition++;
        }
        if (appendComma) {
          builder.append(",");
          caretPosition++;
        }
        if (appendSpace) {
          builder.append(" ");
          caretPosition++;
        } else {
          caretPosition++;
        }
        suggestion.setSuffix(builder.toString());
        suggestion.setCaretPosition(caretPosition);
      }
    };

    provider.createNew(position, maxResults);
    referenceNode.clearSuggestContext(context);
    return provider.suggestItems;
  }

  /**
   * Completes a sort field name typed from firstNode through lastNode against the sort-by trees.
   * The range starts at firstNode's first character and ends after a following space token if one
   * exists, otherwise at lastNode's end, and never before the caret. Each suggestion gets a
   * trailing space with the caret after it.
   */
  public static Iterable<SuggestItem> completeSortField(int position, Context context, int maxResults, KeyWordBundle keyWordBundle, LeafNode firstNode, LeafNode lastNode) {
    final SuggestItemProvider provider = new SuggestItemProvider(keyWordBundle, PredefinedField.SORT_BY.getTreeKeys(), SortCategoryPredicate.get());
    provider.postprocessor = new _FunctionTypes._void_P1_E0<Suggestion>() {
      public void invoke(Suggestion suggestion) {
        suggestion.setSuffix(" ");
        int caretPosition = suggestion.getCompletionStart() + suggestion.getOption().length() + 1;
        suggestion.setCaretPosition(caretPosition);
      }
    };

    int startToken = firstNode.getStartOffset();
    List<Word> words = firstNode.getWords();
    int stopToken = lastNode.getStartOffset() + lastNode.getLength();
    if (stopToken < ListSequence.fromList(words).count() && ListSequence.fromList(words).getElement(stopToken).getType() == Word.Type.SPACE) {
      provider.completionEnd = ListSequence.fromList(words).getElement(stopToken).getEndOffset();
    } else {
      provider.completionEnd = lastNode.getCharEndOffset();
    }
    provider.completionStart = firstNode.getCharStartOffset();
    provider.completionEnd = Math.max(provider.completionEnd, position);

    return provider.complete(position, maxResults, words, startToken);
  }

  /**
   * Offers the fixed options asc and desc without consulting any tree. The range covers dirNode
   * and the caret; e.g. a node at 20..24 with the caret at 22 gives range 20..24 and matchingEnd
   * 2, the caret's offset inside the node clamped to the node's length.
   */
  public static Iterable<SuggestItem> completeSortDirection(int position, int maxResults, LeafNode dirNode) {
    final int completionStart = (dirNode != null ? Math.min(position, dirNode.getCharStartOffset()) : position);
    final int completionEnd = (dirNode != null ? Math.max(position, dirNode.getCharEndOffset()) : position);
    final int matchingStart = 0;
    final int matchingEnd = (dirNode != null ? Math.min(Math.max(0, position - dirNode.getCharStartOffset()), dirNode.getCharEndOffset() - dirNode.getCharStartOffset()) : 0);
    StringBuilder builder = new StringBuilder();
    if (dirNode != null) {
      dirNode.append(builder);
    }
    String nodeText = builder.toString().toLowerCase();
    // Both options are offered when there is no node or the caret sits at or before its start.
    boolean addBoth = (dirNode == null || position <= dirNode.getCharStartOffset());

    List<SuggestItem> suggestItems = ListSequence.fromList(new ArrayList<SuggestItem>());
    // dirNode is only dereferenced when addBoth is false, which implies it is not null; then an
    // option is kept only if the caret is not past the node and the option starts with the cut,
    // lowercased node text.
    if (addBoth || position <= dirNode.getCharEndOffset() && "asc".startsWith(StringUtils.substring(nodeText, 0, position))) {
      Suggestion suggestion = new Suggestion("asc", "ascending order", completionStart, completionEnd, matchingStart, matchingEnd, SuggestionType.CATEGORY_NAME);
      suggestion.setSuffix(" ");
      suggestion.setCaretPosition(suggestion.getCompletionStart() + suggestion.getOption().length() + 1);
      ListSequence.fromList(suggestItems).addElement(suggestion);
    }
    if (addBoth || position <= dirNode.getCharEndOffset() && "desc".startsWith(StringUtils.substring(nodeText, 0, position))) {
      Suggestion suggestion = new Suggestion("desc", "descending order", completionStart, completionEnd, matchingStart, matchingEnd, SuggestionType.CATEGORY_NAME);
      suggestion.setSuffix(" ");
      suggestion.setCaretPosition(suggestion.getCompletionStart() + suggestion.getOption().length() + 1);
      ListSequence.fromList(suggestItems).addElement(suggestion);
    }
    return suggestItems;
  }

  /**
   * Completes a category name typed in idNode before colonNode. The range runs from idNode's start
   * through the colon and a following space token, and at least to the caret; chosen names get ':
   * ' with the caret after it.
   */
  public static Iterable<SuggestItem> completeCategorizedFilter(int position, Context context, int maxResults, KeyWordBundle keyWordBundle, LeafNode idNode, LeafNode colonNode) {
    final SuggestItemProvider provider = new SuggestItemProvider(keyWordBundle, KeyWordBundle.CATEGORY_TREES, FilterCategoryPredicate.get());
    provider.postprocessor = new _FunctionTypes._void_P1_E0<Suggestion>() {
      public void invoke(Suggestion suggestion) {
        suggestion.setSuffix(": ");
        int caretPosition = suggestion.getCompletionStart() + suggestion.getOption().length() + 2;
        suggestion.setCaretPosition(caretPosition);
      }
    };

    int startToken = idNode.getStartOffset();
    List<Word> words = idNode.getWords();

    provider.completionStart = idNode.getCharStartOffset();
    int stopToken = colonNode.getStartOffset() + colonNode.getLength();
    if (stopToken < ListSequence.fromList(words).count() && ListSequence.fromList(words).getElement(stopToken).getType() == Word.Type.SPACE) {
      provider.completionEnd = ListSequence.fromList(words).getElement(stopToken).getEndOffset();
    } else {
      provider.completionEnd = colonNode.getCharEndOffset();
    }
    provider.completionEnd = Math.max(provider.completionEnd, position);

    return provider.complete(position, maxResults, words, startToken);
  }

  /**
   * Suggests category names for insertion at the caret from the tree roots, with an optional
   * leading space, a ': ' suffix and the caret placed after both.
   */
  public static Iterable<SuggestItem> newCategorizedFilter(int position, Context context, int maxResults, KeyWordBundle keyWordBundle, final boolean prependSpace, final boolean appendSpace) {
    final SuggestItemProvider provider = new SuggestItemProvider(keyWordBundle, KeyWordBundle.CATEGORY_TREES, FilterCategoryPredicate.get());
    provider.postprocessor = new _FunctionTypes._void_P1_E0<Suggestion>() {
      public void invoke(Suggestion suggestion) {
        suggestion.setPrefix(prependSpace ? " " : null);
        suggestion.setSuffix(": ");
        suggestion.setCaretPosition(suggestion.getCompletionStart() + suggestion.getOption().length() + (prependSpace ? 1 : 0) + 2);
      }
    };

    return provider.createNew(position, maxResults);
  }

  /**
   * Completes text that may be either a category name or a standalone filter value. Each non-space
   * token from firstNode that starts before the caret is tried as the start of a phrase ending at
   * the caret, first against category trees, then against standalone filter trees, with all
   * results gathered in one provider and deduplicated.
   */
  public static Iterable<SuggestItem> completeAny(int position, Context context, int maxResults, KeyWordBundle keyWordBundle, LeafNode firstNode, LeafNode lastNode) {

    firstNode.setupSuggestContext(context);

    List<Word> words = firstNode.getWords();
    // The tree keys and null predicate given here are replaced inside the loop before any walk
    // runs.
    final SuggestItemProvider provider = new SuggestItemProvider(keyWordBundle, Sequence.fromIterable(KeyWordBundle.CATEGORY_TREES).concat(Sequence.fromIterable(KeyWordBundle.FILTER_TREES)), null);
    int startToken = firstNode.getStartOffset();
    int stopToken = startToken;
    // stopToken becomes the first token whose end reaches the caret, the token being typed.
    while (stopToken < ListSequence.fromList(words).count() && ListSequence.fromList(words).getElement(stopToken).getEndOffset() < position) {
      stopToken++;
    }
    int categoryStopToken = stopToken;
    int valueStopToken = stopToken;
    // A category replacement extends over a following ':' and a space after it; a following space
    // alone extends both the category and the value replacement.
    if (stopToken + 1 < ListSequence.fromList(words).count()){
      if(ObjectUtils.equals(ListSequence.fromList(words).getElement(stopToken + 1).getWord(), ":")) {
        if (stopToken + 2 < ListSequence.fromList(words).count() && ObjectUtils.equals(ListSequence.fromList(words).getElement(stopToken + 2).getWord(), " ")){
          categoryStopToken = stopToken + 2;
        } else {
          categoryStopToken = stopToken + 1;
        }
      } else if (ObjectUtils.equals(ListSequence.fromList(words).getElement(stopToken + 1).getWord(), " ")){
          categoryStopToken = stopToken + 1;
          valueStopToken = stopToken + 1;
        }
    }


    IPredicate attributeValuePredicate = new AndPredicate(new MatchContextPredicate(context), CanReadIssuePredicate.get());

    // Trying every start token lets a multi-word phrase be matched as one entry, as well as its
    // later words alone.
    for (int startToken1 = firstNode.getStartOffset(); startToken1 < lastNode.getStartOffset() + lastNode.getLength() && position > ListSequence.fromList(words).getElement(startToken1).getStartOffset(); startToken1++) {
      if (ListSequence.fromList(words).getElement(startToken1).getType() != Word.Type.SPACE) {
        provider.completionStart = ListSequence.fromList(words).getElement(startToken1).getStartOffset();
        provider.completionEnd = ListSequence.fromList(words).getElement(categoryStopToken).getEndOffset();
        provider.treeKeys = KeyWordBundle.CATEGORY_TREES;
        provider.predicate = FilterCategoryPredicate.get();
        // Category names get ': ' and the caret two characters past the option.
        provider.postprocessor = new _FunctionTypes._void_P1_E0<Suggestion>() {
          public void invoke(Suggestion suggestion) {
            suggestion.setSuffix(": ");
            suggestion.setCaretPosition(suggestion.getCompletionStart() + suggestion.getOption().length() + 2);
          }
        };

        provider.complete(position, maxResults, words, startToken1);
        // not fully-matched category is being completed

        provider.completionEnd = ListSequence.fromList(words).getElement(valueStopToken).getEndOffset();
        provider.treeKeys = KeyWordBundle.ALONE_FILTER_TREES;
        provider.predicate = attributeValuePredicate;
        // Standalone values get a '#' prefix; multi-word ones become '#{...} ', which moves the
        // caret past four added characters instead of two.
        provider.postprocessor = new _FunctionTypes._void_P1_E0<Suggestion>() {
          public void invoke(Suggestion suggestion) {
            int carOffset;
            if (suggestion.getOption().contains(" ")) {
              suggestion.setPrefix("#{");
              suggestion.setSuffix("} ");
              carOffset = 4;
            } else {
              suggestion.setPrefix("#");
              suggestion.setSuffix(" ");
              carOffset = 2;
            }
            suggestion.setCaretPosition(suggestion.getCompletionStart() + suggestion.getOption().length() + carOffset);
          }
        };
        provider.complete(position, maxResults, words, startToken1);
        // attribute value is being completed
      } else {
        // A space token holding the caret means a new filter starts there; the method returns
        // category suggestions from a fresh provider, without the results gathered in earlier
        // iterations.
        if (position <= ListSequence.fromList(words).getElement(startToken1).getEndOffset()){
          // this is not started filter
          boolean appendSpace = (position == ListSequence.fromList(words).getElement(startToken1).getEndOffset());
          return newCategorizedFilter(position, context, maxResults, keyWordBundle, false, appendSpace);
        }
      }
    }
    firstNode.clearSuggestContext(context);
    return provider.suggestItems;
  }
}
