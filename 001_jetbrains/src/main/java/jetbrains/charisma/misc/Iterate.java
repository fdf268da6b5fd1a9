/*
 * Produces a lazy sequence of ints without storing them. Each call to iterator() starts again at
 * 0, so the same Iterable can be looped over many times. A count of 0 or less yields nothing, and
 * remove is not supported.
 */
package jetbrains.charisma.misc;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Counting loops as sequences.
 */
public class Iterate {
  private Iterate() {
  }

  /**
   * 0, 1, ..., count - 1.
   */
  public static Iterable<Integer> integers(final int count) {
    return new Iterable<Integer>() {
      public Iterator<Integer> iterator() {
        return new Iterator<Integer>() {
          private int next = 0;

          public boolean hasNext() {
            return next < count;
          }

          public Integer next() {
            if (!(hasNext())) {
              throw new NoSuchElementException();
            }
            return next++;
          }

          public void remove() {
            throw new UnsupportedOperationException();
          }
        };
      }
    };
  }
}
