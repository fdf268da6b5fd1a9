/*
 * Wraps an iterable so that iteration yields each element only on its first occurrence, judged by
 * equals and hashCode in a HashSet. Each call to iterator starts a new visited set, so iterating
 * again starts over, and the source is read lazily as elements are requested.
 */
package jetbrains.charisma.smartui.parser.search;

import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;

public class DistinctIterable<T> implements Iterable<T> {
  private final Iterable<T> source;

  private DistinctIterable(Iterable<T> source) {
    this.source = source;
  }

  public Iterator<T> iterator() {
    return new DistinctIterator(Sequence.fromIterable(source).iterator());
  }

  /**
   * A null source gives null rather than an empty iterable.
   */
  public static <S> Iterable<S> distinct(Iterable<S> source) {
    return source == null ? null : new DistinctIterable<S>(source);
  }

  private class DistinctIterator implements Iterator {
    /**
     * Grows by one entry per distinct element returned, so memory scales with the number of
     * distinct values seen.
     */
    private Set<T> visited = SetSequence.fromSet(new HashSet<T>());
    private Iterator<T> sourceIterator;
    private T nextElement;
    // -1 signifies ended iteration; 0 signifies that next element available has to be acquired; 
    // 1 signifies that next element is already prepared 
    private int state = 0;

    public DistinctIterator(Iterator<T> sourceIterator) {
      this.sourceIterator = sourceIterator;
    }

    /**
     * Looks ahead only when no element is prepared, so repeated calls without next do not skip
     * elements.
     */
    public boolean hasNext() {
      if (state == 0) {
        advance();
      }
      return state == 1;
    }

    /**
     * Resetting state to 0 makes the following hasNext fetch a fresh element.
     */
    public Object next() {
      if (hasNext()) {
        state = 0;
        return nextElement;
      } else {
        throw new NoSuchElementException();
      }
    }

    public void remove() {
      throw new UnsupportedOperationException();
    }

    /**
     * Skips source elements already returned; on exhausting the source it sets the ended state for
     * good.
     */
    private void advance() {
      while (sourceIterator.hasNext()) {
        T element = sourceIterator.next();
        if (!(SetSequence.fromSet(visited).contains(element))) {
          nextElement = element;
          SetSequence.fromSet(visited).addElement(element);
          state = 1;
          return;
        }
      }
      state = -1;
      nextElement = null;
    }
  }
}
