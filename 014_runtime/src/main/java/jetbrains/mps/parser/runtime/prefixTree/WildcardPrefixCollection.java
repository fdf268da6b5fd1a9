/*
 * Adds wildcard lookup to a prefix collection while passing additions and removals straight to the
 * wrapped collection, so their keys get no wildcard handling.
 */
package jetbrains.mps.parser.runtime.prefixTree;

import jetbrains.mps.parser.runtime.lexer.CharIterable;

public class WildcardPrefixCollection<N, T> extends WildcardPrefixIterable<T> implements PrefixCollection<N, T> {
  private PrefixCollection<N, T> collection;

  public WildcardPrefixCollection(PrefixCollection<N, T> collection) {
    super(collection);
    this.collection = collection;
  }

  public Node<N> addValue(CharIterable key, N value) {
    return collection.addValue(key, value);
  }

  public Iterable<N> removeValues(CharIterable key, IPredicate<N> predicate) {
    return collection.removeValues(key, predicate);
  }
}
