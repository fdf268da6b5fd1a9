// Stand-in for the code generator's collections runtime (not the original library): base of the lazy sequences and their factories.
package jetbrains.mps.internal.collections.runtime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

public abstract class Sequence<T> implements ISequence<T> {
  @SuppressWarnings("unchecked")
  public static <T> ISequence<T> fromIterable(final Iterable<T> iterable) {
    if (iterable instanceof ISequence) {
      return (ISequence<T>) iterable;
    }
    if (iterable == null) {
      return Sequence.<T>fromArray();
    }
    return new Sequence<T>() {
      public Iterator<T> iterator() {
        return iterable.iterator();
      }
    };
  }
  @SafeVarargs
  public static <T> ISequence<T> fromArray(T... array) {
    return fromIterable((array == null ? Collections.<T>emptyList() : Arrays.asList(array)));
  }
  public static <T> ISequence<T> singleton(T element) {
    return fromIterable(Collections.singletonList(element));
  }
  public static <T> ISequence<T> fromClosure(final ISequenceClosure<T> closure) {
    return new Sequence<T>() {
      public Iterator<T> iterator() {
        return fromIterable(closure.iterable()).iterator();
      }
    };
  }
  public String toString() {
    return listOf(this).toString();
  }

  /*package*/ static <T> List<T> listOf(Iterable<T> iterable) {
    if (iterable instanceof List) {
      return (List<T>) iterable;
    }
    List<T> list = (iterable instanceof Collection ? new ArrayList<T>(((Collection<T>) iterable).size()) : new ArrayList<T>());
    for (T t : iterable) {
      list.add(t);
    }
    return list;
  }
  /*package*/ static <T> Comparator<T> byKey(final ISelector<? super T, ? extends Comparable<?>> selector, final boolean ascending) {
    return new Comparator<T>() {
      @SuppressWarnings("unchecked")
      public int compare(T a, T b) {
        Comparable<Object> ka = (Comparable<Object>) selector.select(a);
        Object kb = selector.select(b);
        int r = (ka == null ? (kb == null ? 0 : -1) : (kb == null ? 1 : ka.compareTo(kb)));
        return (ascending ? r : -r);
      }
    };
  }

  /**
   * Iterator that finds its next element on demand.
   */
  /*package*/ abstract static class Walker<T> implements Iterator<T> {
    private T next;
    private int state;
    protected abstract boolean advance();
    protected boolean found(T t) {
      next = t;
      return true;
    }
    public boolean hasNext() {
      if (state == 0) {
        state = (advance() ? 1 : 2);
      }
      return state == 1;
    }
    public T next() {
      if (!(hasNext())) {
        throw new NoSuchElementException();
      }
      state = 0;
      T t = next;
      next = null;
      return t;
    }
  }

  /*package*/ static class Sorted<T> extends Sequence<T> {
    private final ISequence<T> source;
    private final Comparator<? super T> comparator;
    /*package*/ Sorted(ISequence<T> source, Comparator<? super T> comparator) {
      this.source = source;
      this.comparator = comparator;
    }
    public Iterator<T> iterator() {
      List<T> list = new ArrayList<T>(listOf(source));
      Collections.sort(list, comparator);
      return list.iterator();
    }
    /*package*/ static <T> ISequence<T> then(ISequence<T> seq, final Comparator<? super T> next) {
      if (!(seq instanceof Sorted)) {
        return new Sorted<T>(seq, next);
      }
      final Sorted<T> sorted = (Sorted<T>) seq;
      return new Sorted<T>(sorted.source, new Comparator<T>() {
        public int compare(T a, T b) {
          int r = sorted.comparator.compare(a, b);
          return (r != 0 ? r : next.compare(a, b));
        }
      });
    }
  }

  /**
   * The elements of source that are (or are not) in other, which is read anew on each walk.
   */
  /*package*/ static <T> ISequence<T> members(final ISequence<T> source, final Iterable<?> other, final boolean member) {
    return new Sequence<T>() {
      public Iterator<T> iterator() {
        final Set<Object> set = new HashSet<Object>();
        if (other != null) {
          for (Object o : other) {
            set.add(o);
          }
        }
        return source.<T>where(new IWhereFilter<T>() {
          public boolean accept(T it) {
            return set.contains(it) == member;
          }
        }).iterator();
      }
    };
  }
}
