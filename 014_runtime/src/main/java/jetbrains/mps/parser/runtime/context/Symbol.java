/*
 * Holds the result of matching part of the input: position, length, acceptance and completion
 * suggestions merged from nested symbols.
 */
package jetbrains.mps.parser.runtime.context;

import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.base.SuggestItem;

public class Symbol {
  public int position;
  public int length;
  public boolean accepted;
  public Iterable<SuggestItem> suggestItems;
  public boolean stopSuggest;

  public Symbol() {
  }

  public Symbol(int position, int length, boolean accepted, Iterable<SuggestItem> suggestItems) {
    this.position = position;
    this.length = length;
    this.accepted = accepted;
    this.suggestItems = suggestItems;
    this.stopSuggest = false;
  }

  /**
   * Concatenates suggestions lazily and takes stopSuggest from the inner symbol. Once it is true,
   * later appends are ignored; for example, [x] plus an inner [y] that has stopSuggest set gives
   * [x, y] and blocks further appends.
   */
  public void append(Symbol innerSymbol) {
    if (stopSuggest) {
      return;
    }
    if (innerSymbol.suggestItems != null) {
      if (suggestItems != null) {
        suggestItems = Sequence.fromIterable(suggestItems).concat(Sequence.fromIterable(innerSymbol.suggestItems));
      } else {
        suggestItems = innerSymbol.suggestItems;
      }
    }
    this.stopSuggest = innerSymbol.stopSuggest;
  }
}
