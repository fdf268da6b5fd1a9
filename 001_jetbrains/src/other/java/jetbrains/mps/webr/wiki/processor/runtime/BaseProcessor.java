/*
 * Base for scanner-driven processors: subclasses supply the yy* primitives and readerNotExists,
 * and this class adds a stack of saved states and the process entry points. Each process call
 * binds builderContext before yylex runs, so the scan writes into that builder. The no-argument
 * forms create a fresh builder and return its text. The builder-taking forms return an empty
 * string and leave the output in the caller's builder.
 */
package jetbrains.mps.webr.wiki.processor.runtime;

import java.io.IOException;
import java.util.Stack;

import jetbrains.mps.gtext.runtime.TBaseBuilderContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class BaseProcessor implements IWikiProcessor {
  public static final String PROLOG = "<div class=\"wiki text\">";
  public static final String EPILOG = "</div>";
  protected static Log log = LogFactory.getLog(BaseProcessor.class);
  protected String text;
  protected boolean wrapWithDiv;
  protected boolean isIE;
  protected TBaseBuilderContext builderContext;

  /**
   * Saved states: beginState pushes the state being left and endState pops it, so nested states
   * unwind in reverse order and calls must pair up.
   */
  private Stack<Integer> states = new Stack<Integer>();

  public BaseProcessor() {
  }

  public void beginState(int state) {
    Integer current = yystate();
    states.push(current);
    yybegin(state);
  }

  /**
   * On an unbalanced call it logs a warning, leaves the current state as it is and returns 0
   * instead of a saved state.
   */
  public int endState() {
    if (states.empty()) {
      if (log.isWarnEnabled()) {
        log.warn("Attempt to call endState for an empty stack with text: " + yytext());
      }
      return 0;
    }
    int next = states.pop();
    yybegin(next);
    return next;
  }

  /**
   * Caches the first yytext result; later calls return that same text even after the scanner has
   * moved on.
   */
  public String getText() {
    if (text == null) {
      text = yytext();
    }
    return text;
  }

  private void setBuilderContext(TBaseBuilderContext builder) {
    builderContext = builder;
  }

  public String process() throws IOException {
    setBuilderContext(new TBaseBuilderContext());
    builderContext.initBuffer();
    processInternal();
    return builderContext.getText();
  }

  public String processSafe() {
    try {
      // With no reader it returns "" before any builder is made, so builderContext keeps its
      // earlier value.
      if (readerNotExists()) {
        return "";
      }
      setBuilderContext(new TBaseBuilderContext());
      builderContext.initBuffer();
      processInternal();
      return builderContext.getText();
    } catch (IOException exception) {
      // Wraps the checked IOException so callers of the Safe form need not declare it.
      throw new RuntimeException(exception);
    }
  }

  public String process(TBaseBuilderContext builderContext) throws IOException {
    setBuilderContext(builderContext);
    processInternal();
    return "";
  }

  public String processSafe(TBaseBuilderContext builderContext) {
    try {
      setBuilderContext(builderContext);
      // Unlike the no-argument form, the caller's builder is bound before the reader check, so
      // builderContext points at it even when nothing is scanned.
      if (readerNotExists()) {
        return "";
      }
      processInternal();
      return "";
    } catch (IOException exception) {
      throw new RuntimeException(exception);
    }
  }

  protected void processInternal() throws IOException {
    yylex();
  }

  protected abstract boolean readerNotExists();

  public abstract void yybegin(int s);

  public abstract String yytext();

  public abstract char yycharat(int position);

  public abstract void yypushback(int count);

  public abstract Void yylex() throws IOException;

  public abstract int yystate();

  public void setWrapWithDiv(boolean wrap) {
    wrapWithDiv = wrap;
  }
}
