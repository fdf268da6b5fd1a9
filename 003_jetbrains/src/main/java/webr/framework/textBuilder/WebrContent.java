/*
 * A named content block that pairs a name with its buffer and a flushed flag. flushTo writes the
 * buffer once and throws IllegalArgumentException on a second call until setFlushed(false) resets
 * the flag.
 */
package webr.framework.textBuilder;

import java.io.Writer;

public class WebrContent {
  private String name;
  private WebrBuffer buffer;
  private boolean flushed;

  public WebrContent(String name, WebrBuffer buffer) {
    this.name = name;
    this.buffer = buffer;
  }

  public String getName() {
    return name;
  }

  void flushTo(Writer out) {
    if (flushed) {
      throw new IllegalArgumentException("Already flushed content.");
    }
    buffer.flushTo(out);
    flushed = true;
  }

  boolean isFlushed() {
    return flushed;
  }

  void setFlushed(boolean flushed) {
    this.flushed = flushed;
  }

  public WebrBuffer getBuffer() {
    return buffer;
  }

  /**
   * Equality and hash use only the name, so two blocks with the same name but different buffers
   * are equal; a null name makes hashCode throw.
   */
  @Override
  public int hashCode() {
    return name.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof WebrContent)) return false;
    return ((WebrContent) obj).name.equals(name);
  }
}
