/*
 * Base for lexer-driven wiki processors: subclasses supply the scanner primitives, and this class
 * adds a nested state stack and the process entry points on top of them. Each process call binds a
 * TBaseBuilderContext and runs yylex through processInternal, and the lexer writes into that
 * context. The no-argument variants create and initialise their own context and return its text.
 * The context-taking variants fill the caller's context and return an empty string.
 */
package jetbrains.mps.webr.wiki.processor.runtime;

import java.io.IOException;
import java.util.Stack;

import jetbrains.mps.gtext.runtime.TBaseBuilderContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class BaseProcessor implements IWikiProcessor {
  protected static Log log = LogFactory.getLog(BaseProcessor.class);
  /**
   * Saved scanner states: beginState pushes and endState pops, so nested constructs must pair the
   * two calls.
   */
  private Stack<Integer> states = new Stack<Integer>();
  protected String text;
  public static final String PROLOG = "<div class=\"wiki text\">";
  public static final String EPILOG = "</div>";

  protected boolean wrapWithDiv;
  protected boolean isIE;
  protected TBaseBuilderContext builderContext;

  /**
   * Pushes the current state on the stack and switches
   * to the given state.
   */

  public void beginState(int state) {
    Integer current = new Integer(yystate());
    states.push(current);
    yybegin(state);
  }

  /**
   * Restores state from stack.
   * @return state, which was at the top of stack before or 0 if nothing
   * to return to
   */

  public int endState() {
    // An unbalanced endState leaves the scanner state unchanged and reports 0 instead of throwing.
    if (states.empty()) {
      if (log.isWarnEnabled()) {
        log.warn("Attempt to call endState for an empty stack with text: " + yytext());
      }
      return 0;
    }
    int next = states.pop().intValue();
    yybegin(next);
    return next;
  }

  public String getText() {
    // Only the first call reads yytext; later calls return the stored value for as long as the
    // field stays set.
    if (text == null) {
      text = yytext();
    }
    return text;
  }

  private void setBuilderContext(TBaseBuilderContext builder) {
    this.builderContext = builder;
  }

  public String process() throws IOException {
    this.setBuilderContext(new TBaseBuilderContext());
    builderContext.initBuffer();
    processInternal();
    return builderContext.getText();
  }

  public String processSafe() {
    try {
      if (readerNotExists()) {
        return "";
      }
      // The reader check comes before a context is created, so a missing reader yields an empty
      // string and leaves builderContext as it was.
      this.setBuilderContext(new TBaseBuilderContext());
      builderContext.initBuffer();
      processInternal();
      return builderContext.getText();
    } catch (IOException exception) {
      throw new RuntimeException(exception);
    }
  }

  public String process(TBaseBuilderContext builderContext) throws IOException {
    // No initBuffer here: the caller's context is used exactly as handed in.
    this.setBuilderContext(builderContext);
    processInternal();
    return ("");
  }

  public String processSafe(TBaseBuilderContext builderContext) {
    try {
      // Here the context is bound before the reader check, so it stays bound even when an empty
      // string is returned.
      this.setBuilderContext(builderContext);
      if (readerNotExists()) {
        return "";
      }
      processInternal();
      return ("");
    } catch (IOException exception) {
      throw new RuntimeException(exception);
    }
  }

  protected void processInternal() throws IOException {
    yylex();
  }

  public void setWrapWithDiv(boolean wrapWithDiv) {
    this.wrapWithDiv = wrapWithDiv;
  }

  protected abstract boolean readerNotExists();

  public abstract void yybegin(int state);

  public abstract String yytext();

  public abstract char yycharat(int pos);

  public abstract void yypushback(int numChars) ;

  public abstract Void yylex() throws java.io.IOException;

  public abstract int yystate();
}
