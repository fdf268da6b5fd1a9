/*
 * Builds text as a tree: each buffer keeps an ordered list of strings and child buffers. getText
 * walks this list depth first, so a child's text lands where the child was appended. getSize adds
 * its own characters to every nested buffer's size, recursively. An AtomicBoolean guards each
 * list, so overlapping use of one buffer, such as appending while its text is read, fails with
 * IllegalStateException instead of waiting. flushTo is unsupported; text comes from getString.
 */
package webr.framework.textBuilder;

import java.io.OutputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.Nullable;

public class RecursiveBuffer extends WebrBuffer {
  private final List<Object> buffer = new ArrayList<Object>();
  private List<RecursiveBuffer> nested;
  private int ownSize = 0;
  private RecursiveBuffer parent = null;
  private final AtomicBoolean bufferLock = new AtomicBoolean(false);

  void flushTo(OutputStream out) {
    throw new UnsupportedOperationException();
  }

  public void flushTo(Writer writer) {
    throw new UnsupportedOperationException();
  }

  public void append(@Nullable String text) {
    if (bufferLock.compareAndSet(false, true)) {
      boolean released;
      try {
        buffer.add(text);
      } finally {
        // The release must find the flag still set; finding it clear is reported as an error
        // rather than ignored.
        released = bufferLock.compareAndSet(true, false);
      }
      if (!released) {
        throw new IllegalStateException("Buffer lock was already released!");
      }
      ownSize += text == null? 0: text.length();
    } else {
      throw new IllegalStateException("Can't acquire buffer lock!");
    }
  }

  /**
   * Refuses this buffer or any of its ancestors, so the tree has no cycle: after a.append(b),
   * b.append(a) finds a as b's parent and throws.
   */
  void append(RecursiveBuffer rb) {
    if (rb != this && !hasAncestor(rb)) {
      rb.parent = this;
      if (bufferLock.compareAndSet(false, true)) {
        boolean released;
        try {
          buffer.add(rb);
        } finally {
          released = bufferLock.compareAndSet(true, false);
        }
        if (!released) {
          throw new IllegalStateException("Buffer lock was already released!");
        }
        getNested().add(rb);
      } else {
        throw new IllegalStateException("Can't acquire buffer lock!");
      }
    } else {
      throw new IllegalArgumentException("Buffer can't has itself as ancestor");
    }
  }

  private boolean hasAncestor(RecursiveBuffer rb) {
    return parent != null && (parent == rb || parent.hasAncestor(rb));
  }

  private List<RecursiveBuffer> getNested() {
    if (nested == null) {
      nested = new ArrayList<RecursiveBuffer>();
    }
    return nested;
  }

  /**
   * The one builder is passed down, so all children append into a single StringBuilder sized up
   * front by getSize. Own "x", then a child holding "ab", then "y" give "xaby" with capacity 4.
   */
  StringBuilder getText(@Nullable StringBuilder sb) {
    if (sb == null) {
      sb = new StringBuilder(getSize());
    }
    if (bufferLock.compareAndSet(false, true)) {
      boolean released;
      try {
        for (Object o : buffer) {
          if (o instanceof RecursiveBuffer) {
            ((RecursiveBuffer) o).getText(sb);
          } else if (o != null) {
            sb.append(o);
          }
        }
      } finally {
        released = bufferLock.compareAndSet(true, false);
      }
      if (!released) {
        throw new IllegalStateException("Buffer lock was already released!");
      }
    } else {
      throw new IllegalStateException("Can't acquire buffer lock!");
    }
    return sb;
  }

  public int getSize() {
    int size = ownSize;
    if (nested != null) {
      for (RecursiveBuffer rb : nested) {
        size += rb.getSize();
      }
    }
    return size;
  }

  public String getString() {
    return getText(null).toString();
  }
}
