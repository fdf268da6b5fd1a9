/*
 * Holds appended strings in a list with a running character count and writes them in order on
 * flushTo, then empties itself. Null entries count as zero and are skipped.
 */
package webr.framework.textBuilder;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

public class ListStringBuffer extends WebrBuffer {

  private final List<String> buffer = new ArrayList<String>();
  private int size = 0;

  public ListStringBuffer() {
  }

  public ListStringBuffer(String encoding) {
    super(encoding);
  }

  public void flushTo(Writer writer) {
    for (String s : buffer) {
      if (s != null) {
        try {
          writer.write(s);
        } catch (IOException e) {
          throw new RuntimeException(e);
        }
      }
    }
    // Reached only after every write succeeds; a failing write leaves all entries in place.
    clear();
  }

  private void clear() {
    buffer.clear();
    size = 0;
  }

  public void append(String text) {
    buffer.add(text);
    size += text == null ? 0 : text.length();
  }

  public int getSize() {
    return size;
  }
}
