/*
 * Collects generated text in named content blocks, each with its own RecursiveBuffer, and the
 * constructor creates the root block through initBuffer. A stack records which block is being
 * written. The buffer field always points at the buffer of the block on top, so every append,
 * indent and newline call writes there. startContentBlock and endContentBlock move between blocks,
 * addContentPlaceholder links a named block into the current one, and getText reads the root. The
 * inherited TContent and TBuffer methods throw UnsupportedOperationException, so callers must use
 * the Webr variants.
 */
package webr.framework.textBuilder;

import java.util.Map;
import java.util.Stack;
import java.util.TreeMap;

import jetbrains.mps.gtext.runtime.TBaseBuilderContextListener;
import jetbrains.mps.gtext.runtime.TBuffer;
import jetbrains.mps.gtext.runtime.TContent;

import webr.framework.function.HtmlStringUtil;

public class TBuilderContext extends WebrBuilderContext {

  /**
   * Blocks by name, kept sorted by the TreeMap and created lazily by getWebrContents; a null name
   * makes lookups throw.
   */
  protected Map<String, WebrContent> contents;
  /**
   * Open blocks, with the root pushed by initBuffer at the bottom; the root must stay there,
   * because endContentBlock peeks after popping.
   */
  protected Stack<WebrContent> contentsStack;
  protected WebrBuffer buffer;
  /**
   * Taken from System.nanoTime when the object is constructed, so it can be compared only with
   * other nanoTime readings.
   */
  private long initTime = System.nanoTime();

  public TBuilderContext() {
    if (buffer == null) {
      initBuffer();
    }
  }

  public void render(TextBuilder textBuilder, Map<String, Object> rootMap) {
    textBuilder.generateText(rootMap, this);
  }

  /**
   * Replaces the current buffer and the root entry, then pushes the root; calling it a second time
   * pushes another root on top of the existing stack.
   */
  public void initBuffer() {
    buffer = new RecursiveBuffer();
    WebrContent rootContent = new WebrContent(ROOT, buffer);
    getWebrContents().put(ROOT, rootContent);
    getWebrContentsStack().push(getWebrContents().get(ROOT));
  }

  public void initBuffer(TBuffer buffer) {
    throw new UnsupportedOperationException();
  }

  public void flush() {
    // do nothing
  }

  public void suspendRenderingUnless(boolean b) {
    throw new UnsupportedOperationException();
  }

  public void resumeRendering() {
    throw new UnsupportedOperationException();
  }

  protected int getCurrentPosition() {
    throw new UnsupportedOperationException();
  }

  public void addListener(TBaseBuilderContextListener tBaseBuilderContextListener) {
    throw new UnsupportedOperationException();
  }

  public void removeListener(TBaseBuilderContextListener tBaseBuilderContextListener) {
    throw new UnsupportedOperationException();
  }

  protected Map<String, TContent> getContents() {
    throw new UnsupportedOperationException();
  }

  protected Stack<TContent> getContentsStack() {
    throw new UnsupportedOperationException();
  }

  public TContent getCurrentContent() {
    throw new UnsupportedOperationException();
  }

  public TBuilderContext increaseIndent() {
    buffer.increaseIndent();
    return this;
  }

  public TBuilderContext decreaseIndent() {
    buffer.decreaseIndent();
    return this;
  }

  public TBuilderContext append(Object o) {
    if (o != null) {
      append(o.toString());
    }
    return this;
  }

  public TBuilderContext append(String text) {
    buffer.append(text);
    return this;
  }

  public TBuilderContext appendIndent() {
    buffer.appendIndent();
    return this;
  }

  public TBuilderContext appendNewLine() {
    buffer.appendNewLine();
    return this;
  }

  /**
   * An unknown name gets an empty block that is registered at once, so a placeholder may name a
   * block before that block starts, and a later startContentBlock with that name returns the same
   * object.
   */
  private WebrContent getWebrContent(String name) {
    WebrContent c = getWebrContents().get(name);
    if (c == null) {
      c = new WebrContent(name, new RecursiveBuffer());
      getWebrContents().put(name, c);
    }
    return c;
  }

  public void startContentBlock(String name) {
    WebrContent c = getWebrContent(name);
    getWebrContentsStack().push(c);
    buffer = c.getBuffer();
  }

  /**
   * Each call must match an earlier startContentBlock; ending when only the root is left pops it,
   * and the peek then throws EmptyStackException.
   */
  public void endContentBlock() {
    getWebrContentsStack().pop();
    buffer = getWebrContentsStack().peek().getBuffer();
  }

  /**
   * If the buffer append throws IllegalArgumentException, it is logged as a cycle and the
   * placeholder is skipped rather than failing the render.
   */
  public void addContentPlaceholder(String name) {
    WebrContent c = getWebrContent(name);
    try {
      ((RecursiveBuffer) buffer).append((RecursiveBuffer) c.getBuffer());
    } catch (IllegalArgumentException e) {
      log.error("Found cycle for content placeholder [" + name + "]");
    }
  }

  public String getText() {
    return getWebrContent(ROOT).getBuffer().getString();
  }

  // for post process methods

  public void saveBuffer() {
    // Each call opens a fresh block named from a per-instance counter, e.g. "__TMP_PLACEHOLDER__0"
    // then "__TMP_PLACEHOLDER__1", so nested saves never share a block.
    startContentBlock(TMP_PLACEHOLDER + tmp++);
  }

  /**
   * Must follow a matching saveBuffer. It reads the top block's text and escapes it by escapeKind,
   * closes and forgets that block, then appends the result to the block underneath; the default
   * branch leaves the text unchanged.
   */
  public void restoreBuffer(HtmlStringUtil.EscapeKind escapeKind) {
    WebrContent content = getWebrContentsStack().peek();
    String text = content.getBuffer().getString();
    String escapedText;
    switch (escapeKind) {
      case ESCAPE_HTML:
        escapedText = HtmlStringUtil.html(text);
        break;
      case ESCAPE_STRING_LITERAL:
        escapedText = HtmlStringUtil.stringLiteral(text);
        break;
      case SINGLE_LINE:
        escapedText = HtmlStringUtil.singleLine(text);
        break;
      case DOUBLE_TO_SINGLE_QUOTES:
        escapedText = HtmlStringUtil.doubleToSingleQuotes(text);
        break;
      case SINGLE_LINE_AND_DOUBLE_TO_SINGLE_QUOTES:
        escapedText = HtmlStringUtil.singleLineAnddoubleToSingleQuotes(text);
        break;
      default:
        escapedText = text;
        break;
    }
    endContentBlock();
    getWebrContents().remove(content.getName());
    append(escapedText);
  }

  protected Map<String, WebrContent> getWebrContents() {
    if (contents == null) {
      contents = new TreeMap<String, WebrContent>();
    }
    return contents;
  }

  protected Stack<WebrContent> getWebrContentsStack() {
    if (contentsStack == null) {
      contentsStack = new Stack<WebrContent>();
    }
    return contentsStack;
  }

  public WebrContent getCurrentWebrContent() {
    return getWebrContentsStack().peek();
  }

  public long getInitTime() {
    return initTime;
  }

  protected static String TMP_PLACEHOLDER = "__TMP_PLACEHOLDER__";
  protected int tmp = 0;

}
