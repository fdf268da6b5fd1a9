/*
 * Splits a string into words, space runs and punctuation with a small state machine, reporting
 * each piece with its offsets to a LexerListener. parse walks the input once and sends each
 * character to punctuation(), space() or other(). These change the state and emit a run when its
 * state is left. wordStart marks where the open run began. eol() flushes that run, reports the end
 * position and moves to FINISHED, where no transition does anything.
 */
package jetbrains.mps.parser.runtime.lexer;

import org.apache.commons.lang.StringUtils;

public class Lexer {
  public static final String SPACE = " ";
  public static final String EOL = "\n";

  private String input;
  public int current;
  /**
   * Start of the open space or word run; the run is emitted as wordStart up to current.
   */
  public int wordStart;
  private LexerListener lexerListener;
  /**
   * When false, a newline is reported as its own punctuation; when true, it joins the space run.
   * Set it before parsing.
   */
  private boolean lineBreakAsSpace;

  private State state;

  public Lexer(String input, LexerListener lexerListener) {
    this.input = input;
    this.lexerListener = lexerListener;
    this.current = 0;
    readingSpacesEnter();
    state = State.READING_SPACES;
  }

  public enum State {
    PARSING,
    READING_SPACES,
    READING_PUNCTUATIONS,
    READING_WORD,
    FINISHED
  }

  /**
   * Characters up to ' ' are spaces, control characters included. The ranges '!'..')', '+'..'/',
   * ':'..'>', '@', '['..'`' and '{'..'~' are punctuation. Everything else is word text, including
   * '*', '?' and non-ASCII characters. Null or empty input skips the loop, so only eol at 0 is
   * reported.
   */
  public void parse() {
    if (isNotEmpty_ltp4m_a0a0a(input)) {
      while (current < input.length()) {
        char currentChar  = input.charAt(current);
        if (currentChar == '\n') {
          if (lineBreakAsSpace) {
            space();
          } else {
            punctuation();
          }
        } else if (' '  >= currentChar) {
          space();
        } else if (!('!' > currentChar || currentChar > ')')) {
          punctuation();
        } else if (!('+' > currentChar || currentChar > '/')) {
          punctuation();
        } else if (!(':' > currentChar || currentChar > '>')) {
          punctuation();
        } else if (!('@' > currentChar || currentChar > '@')) {
          punctuation();
        } else if (!('[' > currentChar || currentChar > '`')) {
          punctuation();
        } else if (!('{' > currentChar || currentChar > '~')) {
          punctuation();
        } else {
          other();
        }
        current++;
      }
    }
    // Without this, a trailing word or space run would never be emitted.
    eol();
  }

  /**
   * Only whitespace, and newlines unless lineBreakAsSpace is set, split words, so "a.b" stays a
   * single token.
   */
  public void parseIgnorePunctuation() {
    if (isNotEmpty_ltp4m_a0a0b(input)) {
      while (current < input.length()) {
        char currentChar  = input.charAt(current);
        if (currentChar == '\n') {
          if (lineBreakAsSpace) {
            space();
          } else {
            punctuation();
          }
        } else if (' '  >= currentChar) {
          space();
        } else {
          other();
        }
        current++;
      }
    }
    eol();
  }

  public void pushSpace(int start, int end) {
    lexerListener.space(start, end);
  }

  public void pushToken(int start, int end) {
    lexerListener.token(StringUtils.substring(input, start, end), start, end);
  }

  public void pushPunctuation(int start, int end) {
    lexerListener.punctuation(StringUtils.substring(input, start, end), start, end);
  }

  private void pushEOL() {
    lexerListener.eol(current);
  }

  public void setLineBreakAsSpace(boolean value) {
    lineBreakAsSpace = value;
  }

  /**
   * Each punctuation character is emitted at once as a one-character piece, so ">=" gives two
   * pieces. Any pending word or space run is flushed first, keeping pieces in offset order.
   */
  public void punctuation() {
    switch (state) {
      case READING_SPACES:
        readingSpacesExit();
        state = State.READING_PUNCTUATIONS;
        readingPunctuationsEnter();
        break;
      case READING_PUNCTUATIONS:
        state = State.READING_PUNCTUATIONS;
        readingPunctuationsEnter();
        break;
      case READING_WORD:
        readingWordExit();
        state = State.READING_PUNCTUATIONS;
        readingPunctuationsEnter();
        break;
    }
  }

  /**
   * Consecutive spaces stay in one run, because READING_SPACES has no case here.
   */
  public void space() {
    switch (state) {
      case READING_PUNCTUATIONS:
        state = State.READING_SPACES;
        readingSpacesEnter();
        break;
      case READING_WORD:
        readingWordExit();
        state = State.READING_SPACES;
        readingSpacesEnter();
        break;
    }
  }

  /**
   * Word characters extend the run while in READING_WORD; from other states a new run starts at
   * current.
   */
  public void other() {
    switch (state) {
      case READING_SPACES:
        readingSpacesExit();
        state = State.READING_WORD;
        readingWordEnter();
        break;
      case READING_PUNCTUATIONS:
        state = State.READING_WORD;
        readingWordEnter();
        break;
    }
  }

  public void eol() {
    switch (state) {
      case PARSING:
        pushEOL();
        state = State.FINISHED;
        break;
      case READING_SPACES:
        readingSpacesExit();
        pushEOL();
        state = State.FINISHED;
        break;
      case READING_PUNCTUATIONS:
        pushEOL();
        state = State.FINISHED;
        break;
      case READING_WORD:
        readingWordExit();
        pushEOL();
        state = State.FINISHED;
        break;
    }
  }

  public boolean isInState(State state) {
    if (this.state == state) {
      return true;
    }
    switch (state) {
      case PARSING:
        return !(this.state == State.FINISHED);
    }
    return false;
  }

  public State _state() {
    return this.state;
  }

  private void readingSpacesEnter() {
    wordStart = current;
  }

  /**
   * Skips the empty run left by the constructor when the input does not start with a space.
   */
  private void readingSpacesExit() {
    if (current != wordStart) {
      pushSpace(wordStart, current);
    }
  }

  private void readingPunctuationsEnter() {
    pushPunctuation(current, current + 1);
  }

  private void readingWordEnter() {
    wordStart = current;
  }

  private void readingWordExit() {
    pushToken(wordStart, current);
  }

  public static boolean isNotEmpty_ltp4m_a0a0a(String str) {
    return str != null && str.length() > 0;
  }

  public static boolean isNotEmpty_ltp4m_a0a0b(String str) {
    return str != null && str.length() > 0;
  }
}
