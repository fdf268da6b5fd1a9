/*
 * Abstract text sink that keeps an indentation level and renders it as two spaces per level from a
 * precomputed table. Subclasses supply the storage through append, getSize and flushTo, and
 * getString collects that output into a String.
 */
package webr.framework.textBuilder;

import java.io.StringWriter;
import java.io.Writer;

import org.apache.commons.lang.StringUtils;

public abstract class WebrBuffer {
  protected static final String NL = "\n";
  protected static String[] SPACES;

  static {
    // SPACES[i] holds 2*i spaces, e.g. SPACES[3] is six spaces; appendIndent needs indent within
    // 0..127, or the array index is out of range.
    int max = 128;
    SPACES = new String[max];
    for (int i = 0; i < max; i++) {
      SPACES[i] = StringUtils.repeat("  ", i);
    }
  }

  protected byte indent;
  protected String encoding;

  public WebrBuffer() {
    this.encoding = "UTF-8";
  }

  public WebrBuffer(String encoding) {
    this.encoding = encoding;
  }

  public abstract void flushTo(Writer out);

  public abstract void append(String text);

  public abstract int getSize();

  void increaseIndent() {
    indent++;
  }

  void decreaseIndent() {
    indent--;
  }

  public void appendIndent() {
    append(SPACES[indent]);
  }

  public void appendNewLine() {
    append(NL);
  }

  public String getString() {
    // getSize only sets the writer's initial capacity.
    StringWriter sw = new StringWriter(getSize());
    flushTo(sw);
    return sw.toString();
  }
}
