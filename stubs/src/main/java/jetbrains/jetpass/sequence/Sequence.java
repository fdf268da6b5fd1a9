// Stand-in for the sign-in server's client library: lazy sequences over item collections.
package jetbrains.jetpass.sequence;

import java.util.List;

import jetbrains.jetpass.sequence.impl.FilterFunction;
import jetbrains.jetpass.sequence.impl.TransformFunction;

public interface Sequence<T> extends Iterable<T> {

    Sequence<T> where(FilterFunction<? super T> filter);

    <R> Sequence<R> select(TransformFunction<? super T, R> transform);

    Sequence<T> skip(int count);

    /**
     * Sorts by the named bean property (getter or is-getter) of the elements; nulls go first.
     */
    Sequence<T> orderBy(String property, boolean ascending);

    Sequence<T> take(int count);

    /**
     * Returns the first element, or null for an empty sequence.
     */
    T first();

    boolean isEmpty();

    boolean isNotEmpty();

    int size();

    /**
     * Evaluates the sequence once into a list-backed sequence.
     */
    Sequence<T> toListSequence();

    List<T> toList();
}
