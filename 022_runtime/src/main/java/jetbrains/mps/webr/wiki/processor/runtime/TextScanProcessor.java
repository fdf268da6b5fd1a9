/*
 * yylex writes the prolog when wrapWithDiv is set, then calls scan repeatedly from position 0,
 * each call starting where the last one ended, and finally calls finish and writes the epilog.
 * Subclasses write to builderContext and usually end a step with appendEscaped. The yy* methods
 * expose the bounds of the current token and a state value that the loop itself never reads.
 */
package jetbrains.mps.webr.wiki.processor.runtime;

import java.io.IOException;

/**
 * Scanner over an in-memory text for the markup processors of this package: scan(at) reads the
 * token that starts at a position, writes its output to builderContext and returns the position
 * after it. yytext() is the current token.
 */
public abstract class TextScanProcessor extends BaseProcessor {
  protected final String input;
  protected boolean livePreviewMode;
  private int start;
  private int end;
  private int state;

  protected TextScanProcessor(String input) {
    this.input = input;
  }

  /**
   * Must return a position greater than at; if it returns at, yylex loops forever on the same
   * position.
   */
  protected abstract int scan(int at);

  /**
   * Called after the last token, e.g. to close what is still open.
   */
  protected void finish() {
  }

  protected boolean readerNotExists() {
    return input == null;
  }

  public Void yylex() throws IOException {
    if (wrapWithDiv) {
      builderContext.append(PROLOG);
    }
    int at = 0;
    while (at < input.length()) {
      start = at;
      // end is first set to the input length so that yytext() during scan spans from the token
      // start to the end of the input.
      end = input.length();
      end = scan(at);
      at = end;
    }
    finish();
    if (wrapWithDiv) {
      builderContext.append(EPILOG);
    }
    return null;
  }

  public void yybegin(int state) {
    this.state = state;
  }

  public int yystate() {
    return state;
  }

  public String yytext() {
    return input.substring(start, end);
  }

  public char yycharat(int pos) {
    return input.charAt(start + pos);
  }

  public void yypushback(int numChars) {
    // Shortens yytext() only until scan returns, because its return value then replaces end.
    end -= numChars;
  }

  public IWikiProcessor setLivePreviewMode(boolean mode) {
    this.livePreviewMode = mode;
    return this;
  }

  /**
   * Escapes one character of text for HTML; an entity reference such as &amp;lt; or &amp;#38; is
   * kept as it is. Returns the position after what was written.
   */
  protected int appendEscaped(int at) {
    char c = input.charAt(at);
    switch (c) {
      case '<':
        builderContext.append("&lt;");
        break;
      case '>':
        builderContext.append("&gt;");
        break;
      case '"':
        builderContext.append("&quot;");
        break;
      case '&':
        // "&lt;" is written unchanged and the method returns at + 4, while "& b" writes "&amp;".
        int entityEnd = entityEnd(at);
        if (entityEnd > at) {
          builderContext.append(input.substring(at, entityEnd));
          return entityEnd;
        }
        builderContext.append("&amp;");
        break;
      default:
        builderContext.append(String.valueOf(c));
    }
    return at + 1;
  }

  private int entityEnd(int at) {
    int i = at + 1;
    if (i < input.length() && input.charAt(i) == '#') {
      i++;
    }
    int nameStart = i;
    // Allows up to ten letters or digits after an optional '#', and a ';' must follow them:
    // "&#38;" passes, but a name of eleven letters does not.
    while (i < input.length() && i - nameStart < 10 && Character.isLetterOrDigit(input.charAt(i))) {
      i++;
    }
    return i > nameStart && i < input.length() && input.charAt(i) == ';' ? i + 1 : at;
  }
}
