/*
 * Lazily merges two iterables into one stream ordered by a comparator, as in the merge step of a
 * merge sort. The output is sorted only when both inputs are already sorted by the same
 * comparator. Each iterator buffers at most one pending element per source and returns the smaller
 * of the two; removal is not supported.
 */
package jetbrains.charisma.smartui.keyword;

import java.util.Comparator;
import java.util.Iterator;
import java.util.NoSuchElementException;

import jetbrains.mps.internal.collections.runtime.Sequence;

public class MergeIterable<T> implements Iterable<T> {
  private Iterable<T> seq1;
  private Iterable<T> seq2;
  private Comparator<T> comparator;

  public MergeIterable(Iterable<T> seq1, Iterable<T> seq2, Comparator<T> comparator) {
    this.seq1 = seq1;
    this.seq2 = seq2;
    this.comparator = comparator;
  }
  public Iterator<T> iterator() {
    return new MergeIterator();
  }


  private class MergeIterator implements Iterator<T> {
    private Iterator<T> i1 = Sequence.fromIterable(MergeIterable.this.seq1).iterator();
    private Iterator<T> i2 = Sequence.fromIterable(MergeIterable.this.seq2).iterator();
    private T cur1;
    private T cur2;
    /**
     * h1 and h2 mark that cur1 or cur2 holds an element that has been read but not yet returned.
     */
    private boolean h1;
    private boolean h2;

    public boolean hasNext() {
      return h1 || h2 || i1.hasNext() || i2.hasNext();
    }

    public T next() {
      if (!h1 && i1.hasNext()) {
        h1 = true;
        cur1 = i1.next();
      }
      if (!h2 && i2.hasNext()) {
        h2 = true;
        cur2 = i2.next();
      }
      if (h1 && h2) {
        // Ties go to the first sequence, so equal elements from seq1 come out before those from
        // seq2.
        if (MergeIterable.this.comparator.compare(cur1, cur2) <= 0) {
          h1 = false;
          return cur1;
        } else {
          h2 = false;
          return cur2;
        }
      }
      if (h1 && !h2) {
        h1 = false;
        return cur1;
      }
      if (!h1 && h2) {
        h2 = false;
        return cur2;
      }
      throw new NoSuchElementException();
    }

    public void remove() {
      throw new UnsupportedOperationException();
    }
  }
}
