// Stand-in for the code generator's runtime (not the original library): the text of one content
// block of a text builder; it may hold other blocks' buffers, which are read when the text is read.
package jetbrains.mps.gtext.runtime;

import java.util.ArrayList;
import java.util.List;

public class TBuffer {
  private final List<Object> parts = new ArrayList<Object>();
  private StringBuilder last;
  private int indent;

  public void append(String text) {
    if (last == null) {
      last = new StringBuilder();
      parts.add(last);
    }
    last.append(text);
  }

  /**
   * Adds another buffer by reference, so text added to it later still shows here.
   */
  public void append(TBuffer buffer) {
    if (buffer == this || buffer.holds(this)) {
      throw new IllegalArgumentException("A buffer can't hold itself");
    }
    parts.add(buffer);
    last = null;
  }

  private boolean holds(TBuffer buffer) {
    for (Object part : parts) {
      if (part == buffer || (part instanceof TBuffer && ((TBuffer) part).holds(buffer))) {
        return true;
      }
    }
    return false;
  }

  public void increaseIndent() {
    indent++;
  }

  public void decreaseIndent() {
    indent--;
  }

  /**
   * Two spaces per level.
   */
  public void appendIndent() {
    for (int i = 0; i < indent; i++) {
      append("  ");
    }
  }

  public void appendNewLine() {
    append("\n");
  }

  public int getLength() {
    int length = 0;
    for (Object part : parts) {
      length += (part instanceof TBuffer ? ((TBuffer) part).getLength() : ((StringBuilder) part).length());
    }
    return length;
  }

  public String getText() {
    StringBuilder sb = new StringBuilder();
    appendTo(sb);
    return sb.toString();
  }

  private void appendTo(StringBuilder sb) {
    for (Object part : parts) {
      if (part instanceof TBuffer) {
        ((TBuffer) part).appendTo(sb);
      } else {
        sb.append((StringBuilder) part);
      }
    }
  }
}
