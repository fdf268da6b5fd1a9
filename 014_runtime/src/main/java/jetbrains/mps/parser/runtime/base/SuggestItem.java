/*
 * Read-only view of one completion candidate: the option text with an optional prefix and suffix,
 * a description, the completion range it replaces, the matching range within it, and the caret
 * position after insertion. EMPTY is a shared empty sequence of items.
 */
package jetbrains.mps.parser.runtime.base;

import java.util.Collections;

import jetbrains.mps.internal.collections.runtime.Sequence;

public interface SuggestItem {
  public static final Iterable<SuggestItem> EMPTY = Sequence.fromIterable(Collections.emptyList());

  String getOption();

  String getDescription();

  boolean isHtmlDescription();

  boolean isComplete();
  
  // types of suggest item
  int getSuggestionType();

  public int getCompletionStart();

  public int getCompletionEnd();

  public int getMatchingStart();

  public int getMatchingEnd();

  public String getPrefix();

  public String getSuffix();

  public int getCaretPosition();
}
