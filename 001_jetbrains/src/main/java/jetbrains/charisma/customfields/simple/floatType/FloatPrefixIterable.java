/*
 * Acts as a prefix-tree node for number tokens that holds no stored keys. Its iterator runs a
 * small state machine over the incoming characters, accepting an optional minus, digits, an
 * optional dot and fraction digits, and collects the accepted text. After one rejected character
 * the iterator stays rejected. Values come from getValues(number), which by default wraps
 * getValue; subclasses must override one of them, as FloatFieldType.install does. There are never
 * any descendant values, and matches accepts every predicate.
 */
package jetbrains.charisma.customfields.simple.floatType;

import java.util.Collections;

import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.parser.runtime.lexer.CharIterable;
import jetbrains.mps.parser.runtime.lexer.CharIterator;
import jetbrains.mps.parser.runtime.prefixTree.IPredicate;
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterable;
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterator;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public abstract class FloatPrefixIterable<T> implements PrefixIterable<T> {
  public static final char DECIMAL_SEPARATOR = '.';

  public FloatPrefixIterable() {
  }

  /**
   * Reports zero nodes because no keys are stored.
   */
  public int getNodesCount() {
    return 0;
  }

  public PrefixIterator<T> prefixIterator() {
    return new FloatPrefixIterable.FloatPrefixIterator();
  }

  /**
   * Throws unless a subclass overrides this method or getValues.
   */
  public T getValue(StringBuilder number) {
    throw new UnsupportedOperationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("FloatPrefixIterable.getValue_or_getValues_should_be_overriden", new Object[0]));
  }

  public Iterable<T> getValues(StringBuilder number) {
    return Sequence.singleton(this.getValue(number));
  }

  public Iterable<T> getDescendantValues(StringBuilder number) {
    return Sequence.<T>fromIterable((Iterable<T>)(Collections.<T>emptyList()));
  }

  public boolean matches(IPredicate<T> predicate) {
    return true;
  }

  private class FloatPrefixIterator implements PrefixIterator<T> {
    /**
     * Holds only accepted characters and keeps them across move calls, so steps "1" and then ".5"
     * build "1.5".
     */
    private StringBuilder number = new StringBuilder();
    // 0: start, 1: after minus, 2: integer part, 3: fraction part, 4: rejected
    private int state = 0;

    public FloatPrefixIterator() {
    }

    /**
     * On the first bad character the state becomes 4 and the method returns false. Characters
     * accepted earlier in the step stay in number, and the rest of the step is skipped. For
     * example, "-1.2x" goes through states 1, 2, 3, 3 and then 4. Incomplete prefixes such as "-",
     * "." and "5." are accepted.
     */
    public boolean move(CharIterable step) {
      if (this.state == 4) {
        return false;
      } else {
        CharIterator iterator = step.iterator();

        while(iterator.hasNext()) {
          char c = iterator.next();
          switch(this.state) {
          case 0:
            if (c == '-') {
              this.number.append(c);
              this.state = 1;
            } else if ('0' <= c && c <= '9') {
              this.number.append(c);
              this.state = 2;
            } else if ('.' == c) {
              this.number.append(c);
              this.state = 3;
            } else {
              this.state = 4;
              return false;
            }
            break;
          case 1:
            if ('0' <= c && c <= '9') {
              this.number.append(c);
              this.state = 2;
            } else {
              this.state = 4;
              return false;
            }
            break;
          case 2:
            if ('0' <= c && c <= '9') {
              this.number.append(c);
            } else if ('.' == c) {
              this.number.append(c);
              this.state = 3;
            } else {
              this.state = 4;
              return false;
            }
            break;
          case 3:
            // The fraction state accepts only digits, so a second dot, as in "1.2.3", rejects the
            // token.
            if (!('0' <= c && c <= '9')) {
              this.state = 4;
              return false;
            }

            this.number.append(c);
          }
        }

        // Returns true when every character in the step is accepted, including an empty step.
        return true;
      }
    }

    public Iterable<T> getValues(final IPredicate<T> predicate) {
      // A rejected iterator yields nothing. An iterator that has seen no characters still calls
      // getValues with empty text; in FloatFieldType that parses to null and becomes keyword 0
      // with text "0". A non-null predicate filters the values.
      if (this.state != 4 && FloatPrefixIterable.this.matches(predicate)) {
        Iterable<T> values = FloatPrefixIterable.this.getValues(this.number);
        return predicate == null ? values : Sequence.<T>fromIterable(values).where(new IWhereFilter<T>() {
          public boolean accept(T it) {
            return predicate.matches(it);
          }
        });
      } else {
        return Sequence.<T>fromIterable((Iterable<T>)(Collections.<T>emptyList()));
      }
    }

    public Iterable<T> getDescendantValues(final IPredicate<T> predicate) {
      // Uses the same gating and filtering as getValues, applied to descendant values, which are
      // empty by default.
      if (this.state != 4 && FloatPrefixIterable.this.matches(predicate)) {
        Iterable<T> values = FloatPrefixIterable.this.getDescendantValues(this.number);
        return predicate == null ? values : Sequence.<T>fromIterable(values).where(new IWhereFilter<T>() {
          public boolean accept(T it) {
            return predicate.matches(it);
          }
        });
      } else {
        return Sequence.<T>fromIterable((Iterable<T>)(Collections.<T>emptyList()));
      }
    }

  }
}
