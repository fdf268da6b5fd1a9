/*
 * Matches input as a key stored in a prefix tree followed by text that continues inside the prefix
 * collection stored under that key. The iterator first walks the tree one character at a time. As
 * soon as the tree path so far holds a value, it switches to that value's own iterator and sends
 * it the remaining characters. addValue, removeValues and traverse pass straight through to the
 * tree.
 */
package jetbrains.mps.parser.runtime.prefixTree;

import java.util.Collections;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ITranslator2;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.lexer.CharIterable;
import jetbrains.mps.parser.runtime.lexer.CharIterator;
import jetbrains.mps.parser.runtime.lexer.SingletonCharIterable;

public class ConcatVariableSuffix<T> implements PrefixCollection<PrefixIterable<T>, T>, TraversablePrefixIterable<PrefixIterable<T>> {

  private PrefixTree<PrefixIterable<T>> prefixTree = new PrefixTree<PrefixIterable<T>>();

  public ConcatVariableSuffix() {
  }

  public int getNodesCount() {
    return prefixTree.getNodesCount();
  }


  /**
   * The state only moves forward, from PARSING_TREE to PARSING_SUFFIX or FINISHED; FINISHED is
   * never left.
   */
  private static class PrefixIteratorImpl<S> implements PrefixIterator<S> {

    private static final int PARSING_TREE = 0;
    private static final int PARSING_SUFFIX = 1;
    private static final int FINISHED = 2;

    private ConcatVariableSuffix<S> concat;
    private PrefixIterator<PrefixIterable<S>> treeIterator;
    private PrefixIterator<S> suffixIterator;
    private int state;

    private PrefixIteratorImpl(ConcatVariableSuffix<S> concat) {
      this.concat = concat;
      this.treeIterator = this.concat.prefixTree.prefixIterator();
      this.suffixIterator = null;
      this.state = PARSING_TREE;
    }

    public boolean move(CharIterable step) {
      SingletonCharIterable sIterable = new SingletonCharIterable();
      CharIterator i = step.iterator();
      while (i.hasNext()) {
        switch (state) {
          case PARSING_TREE:
            // Runs before a character is consumed, so the character that triggers the switch goes
            // to the suffix on the next loop turn. With "ab" mapped to suffix S, the input "abc"
            // moves the tree by 'a' and 'b' and then sends 'c' to S. Only the first value under
            // the key is used. The switch needs a pending character, so after input of exactly
            // "ab" the state is still PARSING_TREE.
            PrefixIterable<S> suffixIterable = Sequence.fromIterable(treeIterator.getValues(null)).first();
            if (suffixIterable != null) {
              state = PARSING_SUFFIX;
              suffixIterator = suffixIterable.prefixIterator();
              break;
            }
            sIterable.setChar(i.next());
            // A character with no edge in the tree ends the match for good, and later move calls
            // return false through the default branch.
            if (!treeIterator.move(sIterable)) {
              state = FINISHED;
              return false;
            }
            break;
          case PARSING_SUFFIX:
            sIterable.setChar(i.next());
            if (!suffixIterator.move(sIterable)) {
              state = FINISHED;
              return false;
            }
            break;
          default:
            return false;
        }
      }
      return true;
    }

    public Iterable<S> getValues(final IPredicate<S> predicate) {
      // Values come only from the suffix, so a full key match in the tree still yields nothing
      // until a suffix character has arrived.
      if (state == PARSING_SUFFIX) {
        return suffixIterator.getValues(predicate);
      }
      return Sequence.<S>fromIterable(Collections.<S>emptyList());
    }

    public Iterable<S> getDescendantValues(final IPredicate<S> predicate) {
      switch (state) {
        case PARSING_TREE:
          // While still in the tree, this gathers, for each collection stored at or below the
          // current node, its descendant values from its own start. The predicate filters only
          // these suffix values.
          return Sequence.fromIterable(treeIterator.getDescendantValues(null)).translate(new ITranslator2<PrefixIterable<S>, S>() {
            public Iterable<S> translate(PrefixIterable<S> it) {
              return it.prefixIterator().getDescendantValues(predicate);
            }
          });
        case PARSING_SUFFIX:
          return suffixIterator.getDescendantValues(predicate);
        default:
          return Sequence.<S>fromIterable(Collections.<S>emptyList());
      }
    }
  }

  /**
   * Each call gets a fresh iterator with its own state over the shared tree.
   */
  public PrefixIterator<T> prefixIterator() {
    return new ConcatVariableSuffix.PrefixIteratorImpl<T>(this);
  }

  public Node<PrefixIterable<T>> addValue(CharIterable key, PrefixIterable<T> value) {
    return prefixTree.addValue(key, value);
  }

  public Iterable<PrefixIterable<T>> removeValues(final CharIterable key, IPredicate<PrefixIterable<T>> predicate) {
    return prefixTree.removeValues(key, predicate);
  }

  public void traverse(_FunctionTypes._void_P2_E0<? super CharSequence, ? super Iterable<PrefixIterable<T>>> f) {
    prefixTree.traverse(f);
  }
}
