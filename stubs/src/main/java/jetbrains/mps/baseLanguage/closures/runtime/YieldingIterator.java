// Stand-in for the code generator's runtime (not the original library): base of the iterators
// generated from closures with "yield". moveToNext() runs the generated state machine up to the next
// yield (returns true after calling yield) or to the end (returns false).
package jetbrains.mps.baseLanguage.closures.runtime;

import java.util.Iterator;
import java.util.NoSuchElementException;

public abstract class YieldingIterator<T> implements Iterator<T> {
  private T next;
  private boolean ready;
  private boolean done;

  protected abstract boolean moveToNext();

  protected void yield(T value) {
    next = value;
  }

  public boolean hasNext() {
    if (!ready && !done) {
      if (moveToNext()) {
        ready = true;
      } else {
        done = true;
        next = null;
      }
    }
    return ready;
  }

  public T next() {
    if (!hasNext()) {
      throw new NoSuchElementException();
    }
    ready = false;
    T value = next;
    next = null;
    return value;
  }

  public void remove() {
    throw new UnsupportedOperationException();
  }
}
