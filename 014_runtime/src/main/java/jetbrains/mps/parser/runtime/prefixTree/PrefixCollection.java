/*
 * Prefix iterable that can also store values of type N under a character path and remove them by
 * predicate.
 */
package jetbrains.mps.parser.runtime.prefixTree;

import jetbrains.mps.parser.runtime.lexer.CharIterable;

public interface PrefixCollection<N, T> extends PrefixIterable<T> {
  public Node<N> addValue(CharIterable step, N value);
  public Iterable<N> removeValues(CharIterable step, IPredicate<N> predicate);
}
