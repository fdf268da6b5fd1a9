/*
 * Offers completion suggestions for the last, partly typed part of a search query by looking up
 * its lowercased prefix in several prefix trees. The caller's token list supplies the replacement
 * range and matching text through the LastPosition helpers. Trees are consulted in treeKeys order,
 * and within one call each distinct Suggestable yields at most one Suggestion. Optionally, a
 * full-text search entry built from the typed text is placed second in the list.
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
import jetbrains.mps.parser.runtime.lexer.LowerCaseCharIterable;
import jetbrains.mps.parser.runtime.lexer.Word;
import jetbrains.mps.parser.runtime.prefixTree.IPredicate;
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterable;
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterator;

public class LastNode extends LastPosition {
  /**
   * Prefix trees by name; the entries of treeKeys are looked up here.
   */
  private Map<String, PrefixIterable> prefixGarden;
  private Iterable<String> treeKeys;
  /**
   * Lowercased copy of the typed prefix that each tree iterator is moved to.
   */
  private CharIterable key;
  private IPredicate predicate;
  public boolean suggestGenericText;

  public LastNode(Map<String, PrefixIterable> prefixGarden, Iterable<String> treeKeys, String key, IPredicate<Suggestable> predicate, int startToken, boolean suggestGenericText) {
    super(startToken);
    this.prefixGarden = prefixGarden;
    this.key = new LowerCaseCharIterable(new CharSequenceIterable(key));
    this.treeKeys = treeKeys;
    this.predicate = predicate;
    this.suggestGenericText = suggestGenericText;
  }

  public void collectSuggestionsByCurrentNode(List<Word> tokens, List<Suggestion> suggestions, int max) {
    int completionStart = getCompletionStart(tokens);
    int completionEnd = getCompletionEnd(tokens);
    String matchingText = getMatchingText(tokens);
    Set<Suggestable> alreadyAdded = SetSequence.fromSet(new HashSet<Suggestable>());

    for (String treeKey : Sequence.fromIterable(treeKeys)) {
      if (max <= 0) {
        break;
      }
      PrefixIterable<Suggestable> tree = MapSequence.fromMap(prefixGarden).get(treeKey);
      PrefixIterator<Suggestable> iterator = tree.prefixIterator();
      iterator.move(key);
      // Taking max plus the number already added leaves room for max new values even if every
      // value added so far reappears in this tree and is skipped as a duplicate.
      Iterable<Suggestable> values = Sequence.fromIterable(iterator.getDescendantValues(predicate)).take(max + SetSequence.fromSet(alreadyAdded).count());
      for (Suggestable value : Sequence.fromIterable(values)) {
        if (addSuggestion(suggestions, value, matchingText, completionStart, completionEnd, alreadyAdded)) {
          // max counts only new suggestions; the break leaves the current tree, and the outer
          // loop then stops before the next key.
          max--;
          if (max <= 0) {
            break;
          }
        }
      }
    }
    // The generic entry is offered only when at least one suggestion exists, so inserting at index
    // 1 below is always valid.
    if (suggestGenericText && ListSequence.fromList(suggestions).isNotEmpty()) {
      // When the limit is used up and there are at least two entries, the last one is dropped to
      // free a slot. For example, max 3 filled by s1, s2, s3 ends as s1, full-text, s2.
      if (ListSequence.fromList(suggestions).count() > 1 && max == 0) {
        ListSequence.fromList(suggestions).removeLastElement();
        max++;
      }
      if (max > 0) {
        String text = getEscapedText(tokens);
        Suggestion suggestion = new Suggestion(text, "full-text search", completionStart, completionEnd, 1, text.length(), SuggestionType.CATEGORY_VALUE);
        ListSequence.fromList(suggestions).insertElement(1, suggestion);
      }
    }
  }

  /**
   * Adds the value's Suggestion only if an equal Suggestable was not added before, and returns
   * whether it did. The value must be a Suggestable or the cast fails.
   */
  public static boolean addSuggestion(List<Suggestion> suggestions, Object value, String matchingText, int completionStart, int completionEnd, Set<Suggestable> alreadyAdded) {
    Suggestable creator = ((Suggestable) value);
    if (!(SetSequence.fromSet(alreadyAdded).contains(creator))) {
      SetSequence.fromSet(alreadyAdded).addElement(creator);
      Suggestion suggestion = creator.getSuggestion(matchingText, completionStart, completionEnd);
      ListSequence.fromList(suggestions).addElement(suggestion);
      return true;
    } else {
      return false;
    }
  }
}
