/*
 * Streams builder output to the response instead of collecting text. The root content writes
 * through a PipeBuffer on out, while named content blocks buffer in memory until a placeholder
 * with the same name flushes them to out. A stack of contents tracks the block being written, and
 * start, startContentBlock and endContentBlock keep buffer pointing at the top one. getText
 * returns null because no text is kept after streaming.
 */
package webr.framework.textBuilder;

import java.io.IOException;

import javax.servlet.ServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StreamBuilderContext extends TBuilderContext {
    protected static final Log log = LogFactory.getLog(StreamBuilderContext.class);

    protected StreamBuilderContext() {
    }

    /**
     * Returns the non-streaming base context; create(true) gives the streaming one.
     */
    public static TBuilderContext create() {
        return new TBuilderContext();
    }

    public static TBuilderContext create(boolean streamed) {
        return streamed ? new StreamBuilderContext() : new TBuilderContext();
    }

    @Override
    public void initBuffer() {
        // intentionally blank
    }

    @Override
    public String getText() {
        return null;
    }


    @Override
    public void start(ServletResponse response) {
        super.start(response);
        start();
    }

    /**
     * Needs out to be set by super.start. The root is pushed first so that endContentBlock always
     * has a content to peek at after popping a block.
     */
    void start() {
        buffer = new PipeBuffer(out);
        WebrContent rootContent = new WebrContent(ROOT, buffer); // todo: do we need this starting ROOT in contents ?
        getWebrContents().put(ROOT, rootContent);
        getWebrContentsStack().push(getWebrContents().get(ROOT));
    }

    @Override
    public void startContentBlock(String name) {
        WebrContent c = getWebrContents().get(name);
        if (c == null) {
            c = new WebrContent(name, new ListStringBuffer()); // content goes to in-memory-buffer
            getWebrContents().put(name, c);
        } else if (c.isFlushed()) {
            throw new IllegalStateException("Attempt to add content to flushed placeholder [" + name + "]");
        }
        getWebrContentsStack().push(c);
        buffer = c.getBuffer();
    }

    @Override
    public void endContentBlock() {
        getWebrContentsStack().pop();
        buffer = getWebrContentsStack().peek().getBuffer();
    }

    @Override
    public void addContentPlaceholder(String name) {
        WebrContent c = getWebrContents().get(name);
        // A placeholder reached before its block is recorded as already flushed, so a block
        // started later under that name throws instead of buffering text that would never be
        // written.
        if (c == null) {
            if (log.isWarnEnabled()) log.warn("No content for placeholder [" + name + "]");
            c = new WebrContent(name, null); // content goes to out
            c.setFlushed(true);
            getWebrContents().put(name, c);
        } else {
            c.flushTo(out);
        }
    }

    @Override
    public void flush() {
        try {
            flushInternal();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void end() {
        // Unflushed blocks are only reported at debug level; their buffered text is never written.
        out.close();
        if (log.isDebugEnabled()) {
            for (WebrContent c : contents.values()) {
                if (!c.isFlushed())
                    log.debug("Unflushed content [" + c.getName() + "]");
            }
        }
    }
}
