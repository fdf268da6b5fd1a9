/*
 * A prefix source with no stored tree: its iterator appends every subkey to one string and always
 * reports that it can advance. getValues asks the subclass's getValue for a value for the whole
 * string so far, passing the predicate along. Descendant queries give an empty sequence, and the
 * node count is zero.
 */
package jetbrains.mps.parser.runtime.prefixTree;

import java.util.Collections;

import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.lexer.CharIterable;

public abstract class StringPrefixIterable<T> implements PrefixIterable<T> {
  @Override
  public int getNodesCount() {
    return 0;
  }

  public PrefixIterator<T> prefixIterator() {
    return new StringPrefixIterator();
  }

  protected abstract T getValue(IPredicate<T> predicate, String str);

  private class StringPrefixIterator implements PrefixIterator<T> {
    private StringBuilder builder;

    public StringPrefixIterator() {
      builder = new StringBuilder();
    }

    public boolean move(CharIterable subkey) {
      builder.append(subkey.toString());
      return true;
    }

    public Iterable<T> getValues(IPredicate<T> predicate) {
      return Sequence.singleton(getValue(predicate, builder.toString()));
    }

    public Iterable<T> getDescendantValues(IPredicate<T> predicate) {
      return Sequence.fromIterable((Iterable<T>) Collections.<T>emptyList());
    }
  }
}
