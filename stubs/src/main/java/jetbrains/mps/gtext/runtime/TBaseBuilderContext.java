// Stand-in for the code generator's runtime (not the original library): the context generated text
// builders write into. Text goes to the content block on top of the stack; ROOT is at the bottom
// and holds the result. A placeholder puts another block's text in place, read when getText is called.
package jetbrains.mps.gtext.runtime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class TBaseBuilderContext {
  public static final String ROOT = "ROOT";

  private Map<String, TContent> contents;
  private Stack<TContent> contentsStack;
  private final Stack<Boolean> suspensions = new Stack<Boolean>();
  private int suspended;
  private final List<TBaseBuilderContextListener> listeners = new ArrayList<TBaseBuilderContextListener>();

  public TBaseBuilderContext() {
  }

  public void initBuffer() {
    initBuffer(new TBuffer());
  }

  /**
   * Starts over with the given buffer as ROOT.
   */
  public void initBuffer(TBuffer buffer) {
    getContents().clear();
    getContentsStack().clear();
    TContent root = new TContent(ROOT, buffer);
    getContents().put(ROOT, root);
    getContentsStack().push(root);
  }

  /**
   * Text is held until getText; there is nothing to write out.
   */
  public void flush() {
  }

  /**
   * Until the matching resumeRendering, nothing is written unless b is true.
   */
  public void suspendRenderingUnless(boolean b) {
    suspensions.push(!b);
    if (!b) {
      suspended++;
    }
  }

  public void resumeRendering() {
    if (suspensions.pop()) {
      suspended--;
    }
  }

  protected int getCurrentPosition() {
    return getCurrentContent().getBuf().getLength();
  }

  public void addListener(TBaseBuilderContextListener listener) {
    listeners.add(listener);
  }

  public void removeListener(TBaseBuilderContextListener listener) {
    listeners.remove(listener);
  }

  protected Map<String, TContent> getContents() {
    if (contents == null) {
      contents = new HashMap<String, TContent>();
    }
    return contents;
  }

  protected Stack<TContent> getContentsStack() {
    if (contentsStack == null) {
      contentsStack = new Stack<TContent>();
    }
    return contentsStack;
  }

  public TContent getCurrentContent() {
    return getContentsStack().peek();
  }

  public TBaseBuilderContext increaseIndent() {
    getCurrentContent().getBuf().increaseIndent();
    return this;
  }

  public TBaseBuilderContext decreaseIndent() {
    getCurrentContent().getBuf().decreaseIndent();
    return this;
  }

  /**
   * A null object writes nothing.
   */
  public TBaseBuilderContext append(Object o) {
    if (o != null) {
      append(o.toString());
    }
    return this;
  }

  public TBaseBuilderContext append(String text) {
    if (suspended == 0 && text != null) {
      getCurrentContent().getBuf().append(text);
      for (TBaseBuilderContextListener listener : new ArrayList<TBaseBuilderContextListener>(listeners)) {
        listener.textAppended(this, text);
      }
    }
    return this;
  }

  public TBaseBuilderContext appendIndent() {
    if (suspended == 0) {
      getCurrentContent().getBuf().appendIndent();
    }
    return this;
  }

  public TBaseBuilderContext appendNewLine() {
    append("\n");
    return this;
  }

  private TContent getContent(String name) {
    TContent c = getContents().get(name);
    if (c == null) {
      c = new TContent(name, new TBuffer());
      getContents().put(name, c);
    }
    return c;
  }

  /**
   * Starting a name again adds to the text it already holds.
   */
  public void startContentBlock(String name) {
    getContentsStack().push(getContent(name));
  }

  public void endContentBlock() {
    getContentsStack().pop();
  }

  public void addContentPlaceholder(String name) {
    if (suspended == 0) {
      getCurrentContent().getBuf().append(getContent(name).getBuf());
    }
  }

  public String getText() {
    return getContent(ROOT).getBuf().getText();
  }
}
