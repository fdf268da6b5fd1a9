/*
 * Represents one piece of a search snippet and writes it as HTML. The three factories set the
 * kind: plain and ellipsis tokens get a match index of -1, and an ellipsis has no word.
 */
package jetbrains.charisma.smartui.highlight;

import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;

public class Token {

  private String word;
  private Operation operation;
  private int matchedIndex;

  private Token(String word, Operation operation, int matchedIndex) {
    this.word = word;
    this.operation = operation;
    this.matchedIndex = matchedIndex;
  }

  /**
   * Words are appended unescaped, so callers pass text that is already escaped. A highlight with
   * matchedIndex 0 becomes a span with the classes highlightedWord hWord1 and the escaped term
   * matches[0] as its title.
   */
  public void append(StringBuilder stringBuilder, String[] matches) {
    switch (operation) {
      case PLAIN:
        stringBuilder.append(word);
        break;
      case HIGHLIGHT:
        stringBuilder.append("<span");
        stringBuilder.append(" class=\"").append("highlightedWord");
        stringBuilder.append(" hWord").append(matchedIndex + 1);
        stringBuilder.append("\"");
        stringBuilder.append(" title=\"").append(BaseHtmlStringUtil.html(matches[matchedIndex])).append("\"");
        stringBuilder.append(">");
        stringBuilder.append(word);
        stringBuilder.append("</span>");
        break;
      case ELLIPSIS:
        stringBuilder.append(" ... ");
        break;
      default:
        break;
    }
  }

  public static Token plain(String word) {
    return new Token(word, Operation.PLAIN, -1);
  }

  public static Token ellipsis() {
    return new Token(null, Operation.ELLIPSIS, -1);
  }

  public static Token highlight(String word, int matchIndex) {
    return new Token(word, Operation.HIGHLIGHT, matchIndex);
  }
}
