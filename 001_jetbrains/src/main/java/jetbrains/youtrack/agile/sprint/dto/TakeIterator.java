/*
 * Counts the elements it returns and stops at max without reading the source any further. For
 * example, with max 2 over three elements it yields two, after which hasNext is false while
 * sourceHasNext is still true.
 */
package jetbrains.youtrack.agile.sprint.dto;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Hands out at most max elements of a source iterator; sourceHasNext tells whether the source had
 * more.
 */
public class TakeIterator<T> implements Iterator<T> {
  private final Iterator<? extends T> source;
  private final int max;
  /**
   * Starts at zero. A max of zero or less makes hasNext false before any element is read.
   */
  private int taken;

  public TakeIterator(Iterator<? extends T> source, int max) {
    this.source = source;
    this.max = max;
  }

  public boolean hasNext() {
    return taken < max && source.hasNext();
  }

  /**
   * Asks the source nothing more: the board's issue iterators find their next item in hasNext, so
   * each next follows exactly one hasNext.
   */
  public T next() {
    if (taken >= max) {
      throw new NoSuchElementException();
    }
    taken++;
    return source.next();
  }

  public boolean sourceHasNext() {
    return source.hasNext();
  }

  public void remove() {
    throw new UnsupportedOperationException();
  }
}
