package jetbrains.mps.webr.stateless.template.runtime;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import jetbrains.mps.webr.stateless.template.dependency.DependencyCollection;

import webr.framework.textBuilder.WebrBuffer;

/**
 * Writes straight to a PrintWriter instead of holding text in the buffer. Each context has its own
 * JS and CSS dependency collections, so "loaded" is tracked per render.
 */
public class TemplateBuilderContext extends WebrBuffer {
    private PrintWriter out;
    private long created;

    private DependencyCollection jsDependencyCollection = new DependencyCollection();
    private DependencyCollection cssDependencyCollection = new DependencyCollection();

    /**
     * Construct template context with output stream.
     *
     * @param outputStream
     *            Stream to buffer output
     */
    TemplateBuilderContext(OutputStream outputStream) {
        try {
            // Output is buffered and may not reach the stream until close. UTF-8 is always
            // supported, so the catch is not expected to run.
            out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8")));
            created = System.nanoTime();
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Construct template context with output writer.
     *
     * @param writer
     *            Writer to buffer output
     */
    TemplateBuilderContext(Writer writer) {
        out = new PrintWriter(writer);
        created = System.nanoTime();
    }

    /**
     * Close buffer and clean-up resources.
     */
    void close() {
        out.close();
        // PrintWriter hides IOExceptions. checkError is the only way to see them, and close
        // flushes before this check.
        if (out.checkError()) {
            throw new RuntimeException("Error during close.");
        }
    }

    /**
     * @return Time this context is alive (since it was created).
     */
    public long getTimeSpent() {
        // Elapsed time in nanoseconds.
        return System.nanoTime() - created;
    }

    /**
     * Flush buffer to writer.
     *
     * @throws IOException
     *             if error occurs
     */
    public void flush() throws IOException {
        // checkError also flushes the writer, so this both pushes output out and reports earlier
        // failures.
        if (out.checkError()) {
            throw new IOException("Error during flush.");
        }
    }

    /**
     * Append string to template output.
     */
    public void append(String v) {
        out.write(v);
    }

    /**
     * Append int to template output.
     */
    public void append(int v) {
        // print writes the number as decimal text; write(int) would write a single character.
        out.print(v);
    }

    /**
     * Write new line to template output.
     */
    public void appendNewLine() {
        out.write("\n");
    }

    /**
     * Write indentation to template output.
     */
    public void appendIndent() {
        // indent must stay a valid index into SPACES. The increase and decrease calls are not
        // bounded here and must be paired.
        append(SPACES[indent]);
    }

    /**
     * Increase indentation.
     */
    public void increaseIndent() {
        indent++;
    }

    /**
     * Decrease indentation.
     */
    public void decreaseIndent() {
        indent--;
    }

    /**
     * Not relevant in context of template engine.
     */
    public void flushTo(Writer writer) {
        // Output is streamed rather than held, so there is nothing to copy or measure.
        throw new UnsupportedOperationException();
    }

    /**
     * Not relevant in context of template engine.
     */
    public int getSize() {
        throw new UnsupportedOperationException();
    }

    public DependencyCollection getCssDependencyCollection() {
        return cssDependencyCollection;
    }

    public DependencyCollection getJsDependencyCollection() {
        return jsDependencyCollection;
    }
}
