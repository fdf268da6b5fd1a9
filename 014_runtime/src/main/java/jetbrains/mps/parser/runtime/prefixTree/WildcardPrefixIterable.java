/*
 * Wraps a prefix source so that a subkey ending in '*' turns value lookups into subtree lookups.
 * The iterator strips the trailing star and moves the inner iterator by the rest. From then on
 * getValues returns descendant values. Traversal and the node count pass through to the wrapped
 * source.
 */
package jetbrains.mps.parser.runtime.prefixTree;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.parser.runtime.lexer.CharIterable;
import jetbrains.mps.parser.runtime.lexer.CharIterator;
import jetbrains.mps.parser.runtime.lexer.CharSequenceIterable;
import jetbrains.mps.parser.runtime.lexer.SingletonCharIterable;
import org.apache.commons.lang.StringUtils;

public class WildcardPrefixIterable<T> implements PrefixIterable<T>, TraversablePrefixIterable<T> {
  public static final char WILD_CARD = '*';
  public static final CharIterable WILD_CARD_ITERABLE = new SingletonCharIterable(WILD_CARD);

  private PrefixIterable<T> iterable;

  public WildcardPrefixIterable(PrefixIterable<T> iterable) {
    this.iterable = iterable;
  }

  @Override
  public int getNodesCount() {
    return iterable.getNodesCount();
  }

  @Override
  public PrefixIterator<T> prefixIterator() {
    return new WildcardIterator();
  }

  @Override
  public void traverse(final _FunctionTypes._void_P2_E0<? super CharSequence, ? super Iterable<T>> f) {
    // Does nothing when the wrapped source cannot traverse.
    if (iterable instanceof TraversablePrefixIterable) {
      TraversablePrefixIterable<T> traversablePrefixIterable = (TraversablePrefixIterable<T>) iterable;
      traversablePrefixIterable.traverse(f);
    }
  }

  public class WildcardIterator implements PrefixIterator<T> {
    private PrefixIterator<T> iterator;
    private boolean wildcarded;

    private WildcardIterator() {
      wildcarded = false;
      iterator = iterable.prefixIterator();
    }

    @Override
    public boolean move(CharIterable subkey) {
      // After a wildcard, every later move first feeds a literal '*' to the inner iterator, so the
      // star is matched as an ordinary key character; that move's result is ignored.
      if (wildcarded) {
        iterator.move(WILD_CARD_ITERABLE);
      }
      
      // Only the last character is checked. Example: 'ab*' moves the inner iterator by 'ab' and
      // marks the lookup wildcarded, while '*' alone moves it by an empty subkey.
      CharIterator i = subkey.reverseIterator();
      if (i.hasNext() && i.next() == WILD_CARD) {
        wildcarded = true;
        String s = subkey.toString();
        subkey = new CharSequenceIterable(StringUtils.substring(s, 0, s.length() - 1));
      }
      return iterator.move(subkey);
    }

    @Override
    public Iterable<T> getValues(IPredicate<T> predicate) {
      // Once wildcarded, values come from the whole subtree under the reached node.
      return wildcarded ? iterator.getDescendantValues(predicate) : iterator.getValues(predicate);
    }

    @Override
    public Iterable<T> getDescendantValues(IPredicate<T> predicate) {
      return iterator.getDescendantValues(predicate);
    }
  }
}
