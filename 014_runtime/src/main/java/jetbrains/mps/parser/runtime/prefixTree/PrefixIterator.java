package jetbrains.mps.parser.runtime.prefixTree;

import jetbrains.mps.parser.runtime.lexer.CharIterable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PrefixIterator<T> {
  /**
   * Adds a character or a character sequence identified by a <code>CharIterable</code> as a next suffix of the key
   *
   * @return returns true when the key can be further advanced by one or more symbols, or false when the key is saturated
   */
  boolean move(@NotNull CharIterable subkey);

  /**
   * @return null when the key doesn't exist in the tree otherwise the list of associated values
   */
  Iterable<T> getValues(@Nullable IPredicate<T> predicate);
  /**
   * Like getValues, but yields the values of the current key and of every longer key below it;
   * null when the key is absent.
   */
  Iterable<T> getDescendantValues(@Nullable IPredicate<T> predicate);
}
