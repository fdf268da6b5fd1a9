/*
 * Writes each appended string straight to the Writer given at construction and holds nothing.
 * flushTo ignores its argument and does nothing, getSize is unsupported, and an IOException is
 * rethrown unchecked.
 */
package webr.framework.textBuilder;

import java.io.IOException;
import java.io.Writer;

public class PipeBuffer extends WebrBuffer {

  private Writer out;

  public PipeBuffer(Writer out) {
    this.out = out;
  }

  public void flushTo(Writer out) {
  }

  public int getSize() {
    throw new UnsupportedOperationException();
  }

  public void append(String text) {
    try {
      out.write(text);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }
}
