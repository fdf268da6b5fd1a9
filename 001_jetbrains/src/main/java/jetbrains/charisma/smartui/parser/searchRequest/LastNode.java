/*
 * Builds completion suggestions for the last, still-typed part of a search request by walking a
 * set of prefix trees. Each tree named in treeKeys is searched in that order for values under the
 * typed key that pass the predicate. Values already taken from an earlier tree are skipped, and a
 * full-text search entry can be slotted into second place.
 */
package jetbrains.charisma.smartui.parser.searchRequest;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.smartui.parser.filterCreator.Suggestable;
import jetbrains.charisma.smartui.suggest.Suggestion;
import jetbrains.charisma.smartui.suggest.SuggestionType;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.parser.runtime.lexer.CharIterable;
import jetbrains.mps.parser.runtime.lexer.CharSequenceIterable;
import jetbrains.mps.parser.runtime.lexer.Word;
import jetbrains.mps.parser.runtime.prefixTree.IPredicate;
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterable;
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterator;

public class LastNode extends LastPosition {
  private Map<String, PrefixIterable> prefixGarden;
  private Iterable<String> treeKeys;
  private CharIterable key;
  private IPredicate predicate;
  public boolean suggestGenericText;

  public LastNode(Map<String, PrefixIterable> prefixGarden, Iterable<String> treeKeys, String key, IPredicate<Suggestable> predicate, int startToken, boolean suggestGenericText) {
    super(startToken);
    this.prefixGarden = prefixGarden;
    this.key = new CharSequenceIterable(key);
    this.treeKeys = treeKeys;
    this.predicate = predicate;
    this.suggestGenericText = suggestGenericText;
  }

  public void collectSuggestionsByCurrentNode(List<Word> tokens, List<Suggestion> suggestions, int max) {
    int completionStart = getCompletionStart(tokens);
    int completionEnd = getCompletionEnd(tokens);
    String matchingText = getMatchingText(tokens);
    Set<Suggestable> alreadyAdded = SetSequence.fromSet(new HashSet<Suggestable>());

    trees:
    for (String treeKey : Sequence.fromIterable(this.treeKeys)) {
      PrefixIterable<Suggestable> tree = MapSequence.fromMap(prefixGarden).get(treeKey);
      PrefixIterator<Suggestable> iterator = tree.prefixIterator();
      iterator.move(key);
      // Fetches extra values, one for each value already added, because values seen in an earlier
      // tree are skipped without using up the budget.
      Iterable<Suggestable> values = Sequence.fromIterable(iterator.getDescendantValues(predicate)).take(max + SetSequence.fromSet(alreadyAdded).count());
      for (Suggestable value : Sequence.fromIterable(values)) {
        if (addSuggestion(suggestions, value, matchingText, completionStart, completionEnd, alreadyAdded)) {
          // max counts every new value, including those whose suggestion came back null. Reaching
          // zero stops the search over all remaining trees.
          if (--max <= 0) {
            break trees;
          }
        }
      }
    }

    // Example: with max 3 and three suggestions found, max ends at 0. The third suggestion is
    // dropped and the full-text entry goes in at index 1, giving first, full-text, second. With
    // one suggestion and no slot left, or with no suggestions at all, no full-text entry is added.
    if (suggestGenericText && ListSequence.fromList(suggestions).isNotEmpty()) {
      // Free a slot for the full-text search suggestion, which goes in second place
      if (ListSequence.fromList(suggestions).count() > 1 && max == 0) {
        ListSequence.fromList(suggestions).removeLastElement();
        max++;
      }
      if (max > 0) {
        String searchText = getEscapedText(tokens);
        Suggestion textSuggestion = new Suggestion(searchText, "full-text search", completionStart, completionEnd, 1, searchText.length(), SuggestionType.CATEGORY_VALUE);
        ListSequence.fromList(suggestions).insertElement(1, textSuggestion);
      }
    }

  }

  /**
   * Removes duplicates through the alreadyAdded set. It returns true for any new value, even when
   * getSuggestion yields null and nothing is added to the list.
   */
  public static boolean addSuggestion(List<Suggestion> suggestions, Object value, String matchingText, int completionStart, int completionEnd, Set<Suggestable> alreadyAdded) {
    Suggestable creator = (Suggestable) value;
    if (!(SetSequence.fromSet(alreadyAdded).contains(creator))) {
      SetSequence.fromSet(alreadyAdded).addElement(creator);
      Suggestion suggestion = creator.getSuggestion(null, matchingText, completionStart, completionEnd);
      if (suggestion != null) {
        ListSequence.fromList(suggestions).addElement(suggestion);
      }
      return true;
    }
    return false;
  }
}
