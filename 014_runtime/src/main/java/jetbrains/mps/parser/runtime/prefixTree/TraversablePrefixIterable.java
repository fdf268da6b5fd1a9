/*
 * Visits stored keys, passing each key with its values to a callback.
 */
package jetbrains.mps.parser.runtime.prefixTree;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;

public interface TraversablePrefixIterable<T> {
  void traverse(_FunctionTypes._void_P2_E0<? super CharSequence, ? super Iterable<T>> f);
}
