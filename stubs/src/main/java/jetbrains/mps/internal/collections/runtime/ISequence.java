// Stand-in for the code generator's collections runtime (not the original library): the operations of every sequence; results are lazy views, walked again on each iteration.
package jetbrains.mps.internal.collections.runtime;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;

@SuppressWarnings("unchecked")
public interface ISequence<T> extends Iterable<T> {
  /**
   * The element type U may be narrowed by the caller (a filter on a subtype); its elements are cast.
   */
  default <U extends T> ISequence<U> where(final _FunctionTypes._return_P1_E0<? extends Boolean, ? super U> filter) {
    final ISequence<T> src = this;
    return new Sequence<U>() {
      public Iterator<U> iterator() {
        final Iterator<T> it = src.iterator();
        return new Sequence.Walker<U>() {
          protected boolean advance() {
            while (it.hasNext()) {
              U t = (U) it.next();
              if (filter.invoke(t)) {
                return found(t);
              }
            }
            return false;
          }
        };
      }
    };
  }
  default <U> ISequence<U> select(final ISelector<? super T, ? extends U> selector) {
    final ISequence<T> src = this;
    return new Sequence<U>() {
      public Iterator<U> iterator() {
        final Iterator<T> it = src.iterator();
        return new Iterator<U>() {
          public boolean hasNext() {
            return it.hasNext();
          }
          public U next() {
            return selector.select(it.next());
          }
        };
      }
    };
  }
  default <U> ISequence<U> translate(final ITranslator2<? super T, ? extends U> translator) {
    final ISequence<T> src = this;
    return new Sequence<U>() {
      public Iterator<U> iterator() {
        final Iterator<T> outer = src.iterator();
        return new Sequence.Walker<U>() {
          private Iterator<? extends U> inner;
          protected boolean advance() {
            while (inner == null || !(inner.hasNext())) {
              if (!(outer.hasNext())) {
                return false;
              }
              Iterable<? extends U> next = translator.translate(outer.next());
              inner = (next == null ? null : next.iterator());
            }
            return found(inner.next());
          }
        };
      }
    };
  }
  default <U> ISequence<U> ofType(final Class<U> type) {
    return this.<T>where(new IWhereFilter<T>() {
      public boolean accept(T it) {
        return type.isInstance(it);
      }
    }).select(new ISelector<T, U>() {
      public U select(T it) {
        return type.cast(it);
      }
    });
  }
  default ISequence<T> sort(ISelector<? super T, ? extends Comparable<?>> selector, boolean ascending) {
    return new Sequence.Sorted<T>(this, Sequence.byKey(selector, ascending));
  }
  default ISequence<T> sort(Comparator<? super T> comparator, boolean ascending) {
    return new Sequence.Sorted<T>(this, (ascending ? comparator : Collections.reverseOrder(comparator)));
  }
  /**
   * Orders the elements that the preceding sort left equal.
   */
  default ISequence<T> alsoSort(ISelector<? super T, ? extends Comparable<?>> selector, boolean ascending) {
    return Sequence.Sorted.then(this, Sequence.byKey(selector, ascending));
  }
  default ISequence<T> distinct() {
    final ISequence<T> src = this;
    return new Sequence<T>() {
      public Iterator<T> iterator() {
        final Iterator<T> it = src.iterator();
        final Set<T> seen = new HashSet<T>();
        return new Sequence.Walker<T>() {
          protected boolean advance() {
            while (it.hasNext()) {
              T t = it.next();
              if (seen.add(t)) {
                return found(t);
              }
            }
            return false;
          }
        };
      }
    };
  }
  default ISequence<T> skip(final int count) {
    final ISequence<T> src = this;
    return new Sequence<T>() {
      public Iterator<T> iterator() {
        Iterator<T> it = src.iterator();
        for (int i = 0; i < count && it.hasNext(); i++) {
          it.next();
        }
        return it;
      }
    };
  }
  default ISequence<T> take(final int count) {
    final ISequence<T> src = this;
    return new Sequence<T>() {
      public Iterator<T> iterator() {
        final Iterator<T> it = src.iterator();
        return new Sequence.Walker<T>() {
          private int left = count;
          protected boolean advance() {
            return left-- > 0 && it.hasNext() && found(it.next());
          }
        };
      }
    };
  }
  default ISequence<T> page(int from, int to) {
    return skip(from).take(to - from);
  }
  /**
   * All but the last count elements.
   */
  default ISequence<T> cut(final int count) {
    final ISequence<T> src = this;
    return new Sequence<T>() {
      public Iterator<T> iterator() {
        List<T> list = Sequence.listOf(src);
        return list.subList(0, Math.max(0, list.size() - count)).iterator();
      }
    };
  }
  /**
   * The last count elements.
   */
  default ISequence<T> tail(final int count) {
    final ISequence<T> src = this;
    return new Sequence<T>() {
      public Iterator<T> iterator() {
        List<T> list = Sequence.listOf(src);
        return list.subList(Math.max(0, list.size() - count), list.size()).iterator();
      }
    };
  }
  /**
   * The element type U may be narrowed by the caller; the elements of this sequence are cast to it.
   */
  default <U extends T> ISequence<U> concat(final ISequence<? extends U> other) {
    final ISequence<T> src = this;
    return new Sequence<U>() {
      public Iterator<U> iterator() {
        final Iterator<T> first = src.iterator();
        return new Sequence.Walker<U>() {
          private Iterator<? extends U> second;
          protected boolean advance() {
            if (first.hasNext()) {
              return found((U) first.next());
            }
            if (second == null && other != null) {
              second = other.iterator();
            }
            return second != null && second.hasNext() && found(second.next());
          }
        };
      }
    };
  }
  default ISequence<T> union(ISequence<? extends T> other) {
    return this.<T>concat(other).distinct();
  }
  default ISequence<T> intersect(ISequence<? extends T> other) {
    return Sequence.members(this, other, true).distinct();
  }
  default ISequence<T> subtract(ISequence<? extends T> other) {
    return Sequence.members(this, other, false);
  }
  /**
   * Elements in exactly one of the two sequences.
   */
  default ISequence<T> disjunction(final ISequence<? extends T> other) {
    final ISequence<T> self = this;
    return new Sequence<T>() {
      public Iterator<T> iterator() {
        // counted as bags: a, b, a against a, b leaves a
        List<T> left = new ArrayList<T>();
        for (T t : self) {
          left.add(t);
        }
        List<T> right = new ArrayList<T>();
        if (other != null) {
          for (T t : other) {
            if (!left.remove(t)) {
              right.add(t);
            }
          }
        }
        left.addAll(right);
        return left.iterator();
      }
    };
  }
  default T first() {
    Iterator<T> it = iterator();
    return (it.hasNext() ? it.next() : null);
  }
  default T last() {
    T last = null;
    for (T t : this) {
      last = t;
    }
    return last;
  }
  default T findFirst(_FunctionTypes._return_P1_E0<? extends Boolean, ? super T> filter) {
    for (T t : this) {
      if (filter.invoke(t)) {
        return t;
      }
    }
    return null;
  }
  default T findLast(_FunctionTypes._return_P1_E0<? extends Boolean, ? super T> filter) {
    T last = null;
    for (T t : this) {
      if (filter.invoke(t)) {
        last = t;
      }
    }
    return last;
  }
  default boolean any(_FunctionTypes._return_P1_E0<? extends Boolean, ? super T> filter) {
    for (T t : this) {
      if (filter.invoke(t)) {
        return true;
      }
    }
    return false;
  }
  default boolean all(_FunctionTypes._return_P1_E0<? extends Boolean, ? super T> filter) {
    for (T t : this) {
      if (!(filter.invoke(t))) {
        return false;
      }
    }
    return true;
  }
  default int count() {
    int n = 0;
    for (Iterator<T> it = iterator(); it.hasNext(); it.next()) {
      n++;
    }
    return n;
  }
  default boolean isEmpty() {
    return !(iterator().hasNext());
  }
  default boolean isNotEmpty() {
    return !(isEmpty());
  }
  default boolean contains(Object o) {
    return indexOf(o) >= 0;
  }
  default boolean containsSequence(ISequence<? extends T> other) {
    return other == null || new HashSet<T>(Sequence.listOf(this)).containsAll(Sequence.listOf(other));
  }
  default int indexOf(Object o) {
    int i = 0;
    for (T t : this) {
      if (o == null ? t == null : o.equals(t)) {
        return i;
      }
      i++;
    }
    return -1;
  }
  default IListSequence<T> toListSequence() {
    return ListSequence.fromList(new ArrayList<T>(Sequence.listOf(this)));
  }
  @SuppressWarnings("unchecked")
  default <U> U[] toGenericArray(Class<U> type) {
    List<T> list = Sequence.listOf(this);
    return list.toArray((U[]) Array.newInstance(type, list.size()));
  }
  /**
   * The element type U may be narrowed by the caller (a visitor of a subtype); its elements are cast.
   */
  default <U extends T> void visitAll(_FunctionTypes._void_P1_E0<? super U> visitor) {
    for (T t : this) {
      visitor.invoke((U) t);
    }
  }
  default <S> S foldLeft(S seed, ILeftCombinator<? super T, S> combinator) {
    S s = seed;
    for (T t : this) {
      s = combinator.combine(s, t);
    }
    return s;
  }
  default <S> S foldRight(S seed, IRightCombinator<? super T, S> combinator) {
    List<T> list = Sequence.listOf(this);
    S s = seed;
    for (int i = list.size() - 1; i >= 0; i--) {
      s = combinator.combine(list.get(i), s);
    }
    return s;
  }
}
