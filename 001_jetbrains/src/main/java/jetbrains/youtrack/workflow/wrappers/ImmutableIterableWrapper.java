/*
 * Presents a possibly null iterable as a read-only workflow sequence, and a null iterable behaves
 * as empty. Every read goes through iterator, which wraps each raw element through the value
 * resolver. contains goes the other way and compares the unwrapped argument against the raw
 * elements.
 */
package jetbrains.youtrack.workflow.wrappers;

import java.util.Collections;
import java.util.Iterator;

/**
 * Read-only sequence over raw store values; elements are wrapped on the way out and arguments
 * unwrapped on the way in by the value resolver.
 */
public class ImmutableIterableWrapper implements WorkflowSequence {

  protected ValueResolver valueResolver;
  private Iterable iterable;

  public ImmutableIterableWrapper(ValueResolver valueResolver, Iterable iterable) {
    this.valueResolver = valueResolver;
    this.iterable = iterable;
  }

  public Iterable getIterable() {
    return iterable;
  }

  public Iterator iterator() {
    // Calls getIterable rather than reading the field, so a subclass's changed view is the one
    // iterated, as in MutableIterableWrapper.
    final Iterator it = (getIterable() == null ? Collections.emptyList() : getIterable()).iterator();
    return new Iterator() {
      public boolean hasNext() {
        return it.hasNext();
      }

      public Object next() {
        return valueResolver.wrap(it.next());
      }

      public void remove() {
        throw new UnsupportedOperationException();
      }
    };
  }

  public Object first() {
    Iterator it = iterator();
    return (it.hasNext() ? it.next() : null);
  }

  /**
   * Walks the whole sequence; an empty one gives null, as does a last element that wraps to null.
   */
  public Object last() {
    Object last = null;
    for (Object o : this) {
      last = o;
    }
    return last;
  }

  public boolean isEmpty() {
    return !(iterator().hasNext());
  }

  public boolean isNotEmpty() {
    return !(isEmpty());
  }

  /**
   * Out-of-range indexes give null.
   */
  public Object get(int index) {
    // This is a linear scan: index 2 of a, b, c returns the wrapped c on the third step. A
    // negative index never matches.
    int i = 0;
    for (Object o : this) {
      if (i++ == index) {
        return o;
      }
    }
    return null;
  }

  public boolean contains(Object o) {
    // The argument is unwrapped so that a wrapped value matches the raw element it came from;
    // comparison uses equals, and null matches a null element.
    Object value = valueResolver.unwrap(o);
    Iterable values = getIterable();
    if (values == null) {
      return false;
    }
    for (Object v : values) {
      if (value == null ? v == null : value.equals(v)) {
        return true;
      }
    }
    return false;
  }
}
