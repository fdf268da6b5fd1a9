/*
 * Matches an unsigned decimal integer typed in one or more steps and asks the subclass for values
 * keyed by the number read so far. The iterator accumulates digits into number; the first
 * non-digit sets finished, after which move always returns false and both value methods return
 * empty. The subclass must override getValue or getValues, and matches lets it refuse a predicate
 * before any lookup.
 */
package jetbrains.mps.parser.runtime.prefixTree;

import java.util.Collections;

import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.lexer.CharIterable;
import jetbrains.mps.parser.runtime.lexer.CharIterator;

public abstract class IntegerPrefixIterable<T> implements PrefixIterable<T> {
  public int getNodesCount() {
    return 0;
  }

  public PrefixIterator<T> prefixIterator() {
    return new IntegerPrefixIterable.IntegerPrefixIterator();
  }

  /**
   * Default throws; getValues calls it, so override one of the two.
   */
  public T getValue(int number) {
    throw new UnsupportedOperationException("getValue() or getValues() should be overriden");
  }

  public Iterable<T> getValues(int number) {
    return Sequence.singleton(getValue(number));
  }

  public Iterable<T> getDescendantValues(int number) {
    return Sequence.fromIterable(Collections.<T>emptyList());
  }

  public boolean matches(final IPredicate<T> predicate) {
    return true;
  }


  private class IntegerPrefixIterator implements PrefixIterator<T> {
    private int number = 0;
    /**
     * Once set it stays set; the iterator cannot recover from a non-digit.
     */
    private boolean finished = false;

    public boolean move(CharIterable step) {
      if (finished) {
        return false;
      }
      CharIterator i = step.iterator();
      while (i.hasNext()) {
        char c = i.next();

        if ('0' > c || c > '9') {
          finished = true;
          return false;
        }
        // Shifts in the new digit, e.g. 12 followed by '3' gives 123, even across separate move
        // calls. Values past Integer.MAX_VALUE wrap without error, as int arithmetic does.
        number = number * 10 + (c - '0');
      }
      return true;
    }

    /**
     * A fresh iterator or an empty step leaves number at 0, so values for 0 are returned; the
     * outer matches gates the lookup and a non-null predicate then filters its result.
     */
    public Iterable<T> getValues(final IPredicate<T> predicate) {
      if (!finished && IntegerPrefixIterable.this.matches(predicate)) {
        Iterable<T> values = IntegerPrefixIterable.this.getValues(number);
        return (predicate == null ? values : Sequence.fromIterable(values).where(new IWhereFilter<T>() {
          public boolean accept(T it) {
            return predicate.matches(it);
          }
        }));
      } else {
        return Sequence.fromIterable((Iterable<T>) Collections.<T>emptyList());
      }
    }

    public Iterable<T> getDescendantValues(final IPredicate<T> predicate) {
      if (!finished && IntegerPrefixIterable.this.matches(predicate)) {
        Iterable<T> values = IntegerPrefixIterable.this.getDescendantValues(number);
        return (predicate == null ? values : Sequence.fromIterable(values).where(new IWhereFilter<T>() {
          public boolean accept(T it) {
            return predicate.matches(it);
          }
        }));
      } else {
        return Sequence.fromIterable((Iterable<T>) Collections.<T>emptyList());
      }
    }
  }
}
