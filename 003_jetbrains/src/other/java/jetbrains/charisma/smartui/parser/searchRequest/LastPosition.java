/*
 * Base for completion positions that remember the index of the first token being completed and
 * turn the token list into offsets and text from that index on.
 */
package jetbrains.charisma.smartui.parser.searchRequest;

import java.util.List;

import jetbrains.charisma.smartui.suggest.Suggestion;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.parser.runtime.lexer.Word;

public abstract class LastPosition {
  private int startToken;

  public LastPosition(int startToken) {
    this.startToken = startToken;
  }

  public abstract void collectSuggestionsByCurrentNode(List<Word> tokens, List<Suggestion> suggestions, int max);

  protected int getCompletionStart(List<Word> tokens) {
    return ListSequence.fromList(tokens).getElement(startToken).getStartOffset();
  }

  protected int getCompletionEnd(List<Word> tokens) {
    // Needs a non-empty token list; the range always ends at the last token, whatever startToken
    // is.
    return ListSequence.fromList(tokens).last().getEndOffset();
  }

  /**
   * Rebuilds the typed text from startToken, putting "!" before each TOKEN-type word. For example,
   * a TOKEN word fix followed by a final space gives !fix.
   */
  protected String getEscapedText(List<Word> tokens) {
    StringBuilder builder = new StringBuilder();
    for (int i = startToken; i < ListSequence.fromList(tokens).count(); i++) {
      if (ListSequence.fromList(tokens).getElement(i).getType() == Word.Type.TOKEN) {
        builder.append("!");
      }
      // a trailing space is left out
      if (i < ListSequence.fromList(tokens).count() - 1 || ListSequence.fromList(tokens).getElement(i).getType() != Word.Type.SPACE) {
        builder.append(ListSequence.fromList(tokens).getElement(i).getWord());
      }
    }
    return builder.toString();
  }

  protected String getMatchingText(List<Word> tokens) {
    return Word.toString(tokens, startToken);
  }
}
