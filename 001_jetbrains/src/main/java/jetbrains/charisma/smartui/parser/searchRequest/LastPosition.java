/*
 * Base for completion positions. It fixes the index of the first token of the fragment being
 * completed and derives the replacement span and text from the token list. startToken must be a
 * valid index into tokens.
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

  protected int getCompletionStart(List<Word> tokens) {
    return ListSequence.fromList(tokens).getElement(this.startToken).getStartOffset();
  }

  protected int getCompletionEnd(List<Word> tokens) {
    return ListSequence.fromList(tokens).last().getEndOffset();
  }

  /**
   * Puts ! before each TOKEN word and drops a trailing SPACE word. For example, the words a,
   * space, b, space from startToken give !a !b.
   */
  protected String getEscapedText(List<Word> tokens) {
    StringBuilder builder = new StringBuilder();
    for (int i = this.startToken; i < ListSequence.fromList(tokens).count(); i++) {
      if (ListSequence.fromList(tokens).getElement(i).getType() == Word.Type.TOKEN) {
        builder.append("!");
      }
      if (i < ListSequence.fromList(tokens).count() - 1 || ListSequence.fromList(tokens).getElement(i).getType() != Word.Type.SPACE) {
        builder.append(ListSequence.fromList(tokens).getElement(i).getWord());
      }
    }
    return builder.toString();
  }

  protected String getMatchingText(List<Word> tokens) {
    return Word.toString(tokens, this.startToken);
  }

  public abstract void collectSuggestionsByCurrentNode(List<Word> tokens, List<Suggestion> suggestions, int max);
}
