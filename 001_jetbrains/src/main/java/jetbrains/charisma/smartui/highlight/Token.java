/*
 * Represents one piece of rendered text paired with an Operation, built only through the plain,
 * highlight and ellipsis factories and written out as HTML by append. Plain and highlighted words
 * are HTML-escaped, and highlighted ones are wrapped in a span whose title carries the escaped
 * highlightWords. An ellipsis token has a null word and writes a fixed separator. Equality and
 * hashing both combine the word and the operation, so the two stay consistent.
 */
package jetbrains.charisma.smartui.highlight;

import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;

public class Token {

  public final static String ELLIPSIS = " ... ";
  /**
   * Five characters: the three dots plus the space on each side.
   */
  public final static int ELLIPSIS_LENGTH = ELLIPSIS.length();

  private String word;
  private Operation operation;

  private Token(String word, Operation operation) {
    this.word = word;
    this.operation = operation;
  }

  public void append(StringBuilder sb, String highlightWords) {
    switch (operation) {
      case PLAIN:
        sb.append(BaseHtmlStringUtil.html(word));
        break;
      case HIGHLIGHT:
        sb.append("<span");
        sb.append(" class=\"").append("highlightedWord").append("\"");
        sb.append(" title=\"").append(BaseHtmlStringUtil.html(highlightWords)).append("\"");
        sb.append(">");
        sb.append(BaseHtmlStringUtil.html(word));
        sb.append("</span>");
        break;
      case ELLIPSIS:
        sb.append(ELLIPSIS);
        break;
    }
  }

  public int hashCode() {
    // Null and empty words both hash to 0 and so collide, but equals still tells them apart
    // because objectsEqual matches null only with null.
    return (word != null && word.length() > 0 ? word.hashCode() : 0) ^ operation.hashCode();
  }

  public boolean equals(Object object) {
    if (this == object) {
      return true;
    }
    if (!(object instanceof Token)) {
      return false;
    }

    Token that = (Token) object;

    return objectsEqual(this.word, that.word) && this.operation.equals(that.operation);
  }

  public String toString() {
    StringBuilder sb = new StringBuilder();
    // Passes an empty title, so a highlighted token prints with an empty title attribute.
    append(sb, "");
    return sb.toString();
  }

  public String getWord() {
    return word;
  }

  public Operation getOperation() {
    return operation;
  }

  public static Token plain(final String s) {
    return new Token(s, Operation.PLAIN);
  }

  public static Token ellipsis() {
    return new Token(null, Operation.ELLIPSIS);
  }

  public static Token highlight(final String s) {
    return new Token(s, Operation.HIGHLIGHT);
  }

  private static boolean objectsEqual(Object a, Object b) {
    // Null-safe comparison: a null first argument equals only a null second argument.
    return null != a ? a.equals(b) : a == b;
  }
}
