/*
 * Adapts TBuilderContext to java.io.Writer, so FreeMarker output is appended straight into the
 * page being built.
 */
package jetbrains.mps.webr.runtime.freemarker.ftlInclude;

import java.io.Writer;

import webr.framework.textBuilder.TBuilderContext;

/**
 * Writes a FreeMarker template's output into the builder context; closing leaves the context open.
 */
public class FtlWriter extends Writer {
  private final TBuilderContext builderContext;

  public FtlWriter(TBuilderContext builderContext) {
    this.builderContext = builderContext;
  }

  public void write(char[] cbuf, int off, int len) {
    // Each chunk is copied into a String at once, so nothing is buffered and flush has nothing to
    // do.
    builderContext.append(new String(cbuf, off, len));
  }

  public void flush() {
  }

  public void close() {
  }
}
