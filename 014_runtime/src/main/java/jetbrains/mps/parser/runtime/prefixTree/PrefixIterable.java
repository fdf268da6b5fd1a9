/*
 * Source of prefix iterators for walking keys step by step, plus a node count.
 */
package jetbrains.mps.parser.runtime.prefixTree;

public interface PrefixIterable<T> {
  int getNodesCount();

  PrefixIterator<T> prefixIterator();
}
