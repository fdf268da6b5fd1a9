/*
 * Builder context that streams its output. After start, root text goes straight to the response
 * writer through a PipeBuffer. Each named content block collects into its own ListStringBuffer
 * until addContentPlaceholder passes it to the writer at that point. Blocks open and close in
 * stack order over the root, and getText returns null because no text is kept. create() with no
 * argument always gives a plain TBuilderContext.
 */
package webr.framework.textBuilder;

import java.io.IOException;

import javax.servlet.ServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StreamBuilderContext extends TBuilderContext {

  protected final static Log log = LogFactory.getLog(StreamBuilderContext.class);

  protected StreamBuilderContext() {
  }

  public static TBuilderContext create() {
    return new TBuilderContext();
  }

  public static TBuilderContext create(boolean streamed) {
    return streamed ? new StreamBuilderContext() : new TBuilderContext();
  }

  public void initBuffer() {
  }

  public String getText() {
    return null;
  }

  public void start(ServletResponse response) {
    super.start(response);
    start();
  }

  /**
   * initBuffer is empty here, so this call sets the buffer that appends use and must come first.
   * The root sits at the bottom of the stack, where endContentBlock falls back to it.
   */
  void start() {
    buffer = new PipeBuffer(out);
    WebrContent rootContent = new WebrContent(TBuilderContext.ROOT, buffer);
    getWebrContents().put(TBuilderContext.ROOT, rootContent);
    getWebrContentsStack().push(getWebrContents().get(TBuilderContext.ROOT));
  }

  public void startContentBlock(String name) {
    WebrContent c = (WebrContent) getWebrContents().get(name);
    if (c == null) {
      c = new WebrContent(name,new ListStringBuffer());
      getWebrContents().put(name, c);
    } else if (c.isFlushed()) {
      throw new IllegalStateException("Attempt to add content to flushed placeholder [" + name + "]");
    }
    getWebrContentsStack().push(c);
    buffer = c.getBuffer();
  }

  public void endContentBlock() {
    getWebrContentsStack().pop();
    buffer = ((WebrContent)getWebrContentsStack().peek()).getBuffer();
  }

  /**
   * When a placeholder comes before its block, an empty flushed entry is recorded, so a later
   * startContentBlock with that name throws.
   */
  public void addContentPlaceholder(String name) {
    WebrContent c = (WebrContent) getWebrContents().get(name);
    if (c == null) {
      if (log.isWarnEnabled()) {
        log.warn("No content for placeholder [" + name + "]");
      }
      c = new WebrContent(name, null);
      c.setFlushed(true);
      getWebrContents().put(name, c);
    } else {
      c.flushTo(out);
    }
  }

  public void flush() {
    try {
      flushInternal();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Errors from closing show only through checkError afterwards. Blocks that were never flushed
   * are only logged, at debug level.
   */
  public void end() {
    out.close();
    if (out.checkError()) {
      throw new RuntimeException("Error while closing output stream");
    }
    if (log.isDebugEnabled()) {
      for (WebrContent c: contents.values()) {
        if (!c.isFlushed()) {
          log.debug("Unflushed content [" + c.getName() + "]");
        }
      }
    }
  }
}
