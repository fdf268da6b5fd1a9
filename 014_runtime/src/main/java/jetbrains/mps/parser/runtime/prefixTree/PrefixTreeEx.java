/*
 * Prefix tree whose iterators unwrap IValueSelector values: each such value is replaced by its
 * select() result, null results are dropped, and other values pass unchanged.
 */
package jetbrains.mps.parser.runtime.prefixTree;

import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;

/**
  An extensions of the <code>PrefixTree</code> with a few more sophisticated iterators; supports special selectors

  @see PrefixTree
*/
public class PrefixTreeEx<T> extends PrefixTree<T> {
  public PrefixIterator<T> prefixIterator() {
    return new TreeIteratorEx(this);
  }

  public static class TreeIteratorEx<S> extends PrefixTree.TreeIterator<S> {
    protected TreeIteratorEx(PrefixTree<S> tree) {
      super(tree);
    }

    /**
     * Both getValues and getDescendantValues run this before predicate filtering, so predicates
     * see the selected values and never a null.
     */
    protected Iterable<S> preselectValues(Iterable<S> values) {
      return Sequence.fromIterable(values).select(new ISelector<S, S>() {
        public S select(S it) {
          return (it instanceof IValueSelector ? (S) ((IValueSelector) it).select() : it);
        }
      }).where(new IWhereFilter<S>() {
        public boolean accept(S it) {
          return it != null;
        }
      });
    }
  }
}
