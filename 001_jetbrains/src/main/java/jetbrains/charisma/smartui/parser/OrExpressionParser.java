/*
 * Splits a query into items separated by the localized "or" word. It records each item's range of
 * word indices and the index of every "or" word. parse tokenizes the query, skips single-space
 * words and sends every other word to or() or token(), then calls eol() so a trailing item is
 * closed. Those three form a two-state machine kept in state, currentFirst and currentLast. The
 * lists are rebuilt on each parse and stay null until the first call.
 */
package jetbrains.charisma.smartui.parser;

import java.util.ArrayList;
import java.util.List;

import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.parser.runtime.lexer.Tokenizer;
import jetbrains.mps.parser.runtime.lexer.Word;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class OrExpressionParser {

  private List<Word> words;
  /**
   * Inclusive (first, last) word indices of each item. A range closed by "or" ends at the word
   * just before the "or", so it can include space words.
   */
  private List<Tuples._2<Integer, Integer>> itemRanges;
  private List<Integer> orWordIndeces;
  public int currentFirst;
  public int currentLast;
  private State state = State.IGNORING_SPACES;

  public void parse(String query) {
    final boolean isSensitive = false;
    final boolean findMax = false;
    words = Tokenizer.toWords(query, isSensitive, findMax);
    itemRanges = ListSequence.fromList(new ArrayList<Tuples._2<Integer, Integer>>());
    orWordIndeces = ListSequence.fromList(new ArrayList<Integer>());
    state = State.IGNORING_SPACES;
    for (int i = 0; i < ListSequence.fromList(words).count(); i++) {
      Word word = ListSequence.fromList(words).getElement(i);
      if (nullSafeEquals(word.getWord(), " ")) {
        continue;
      }

      // For words "a", " ", "or", " ", "b": token(0) opens an item, or(2) closes it as (0, 1),
      // token(4) opens another, and eol(5) closes it as (4, 4).
      if (nullSafeEqualsOr(word.getWord(), getOr())) {
        or(i);
      } else {
        token(i);
      }
    }
    eol(ListSequence.fromList(words).count());
  }

  public List<Word> getWords() {
    return words;
  }

  public List<Tuples._2<Integer, Integer>> getItemRanges() {
    return itemRanges;
  }

  public List<Integer> getOrWordIndeces() {
    return orWordIndeces;
  }

  public void or(int currendWordIndex) {
    switch (state) {
      case IGNORING_SPACES:
        // An "or" with no item open, such as a leading or repeated one, is still recorded but
        // closes no range.
        ListSequence.fromList(orWordIndeces).addElement(currendWordIndex);
        break;
      case READING_ITEM:
        ListSequence.fromList(orWordIndeces).addElement(currendWordIndex);
        ListSequence.fromList(itemRanges).addElement(MultiTuple.from(currentFirst, currendWordIndex - 1));
        state = State.IGNORING_SPACES;
        break;
    }
  }

  public void token(int currentWordIndex) {
    switch (state) {
      case IGNORING_SPACES:
        this.currentFirst = currentWordIndex;
        this.currentLast = currentWordIndex;
        this.state = State.READING_ITEM;
        break;
      case READING_ITEM:
        this.currentLast = currentWordIndex;
        break;
    }
  }

  public void eol(int wordsLength) {
    // In IGNORING_SPACES no item is open, so an empty query, or one ending in "or", adds nothing
    // here.
    switch (state) {
      case READING_ITEM:
        ListSequence.fromList(itemRanges).addElement(MultiTuple.from(currentFirst, wordsLength - 1));
        break;
    }
  }

  public boolean isInState(State state) {
    if (this.state == state) {
      return true;
    }
    return false;
  }

  public State _state() {
    return state;
  }

  public static String getOr() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("parser.punctuation.or", new Object[0]);
  }

  private static boolean nullSafeEquals(Object a, Object b) {
    return a != null ? a.equals(b) : a == b;
  }

  private static boolean nullSafeEqualsOr(Object a, Object b) {
    return a != null ? a.equals(b) : a == b;
  }

  public static enum State {
    IGNORING_SPACES, READING_ITEM
  }
}
