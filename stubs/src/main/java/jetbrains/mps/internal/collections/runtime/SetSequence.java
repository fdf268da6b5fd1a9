// Stand-in for the code generator's collections runtime (not the original library): wraps a set; changes go to it.
package jetbrains.mps.internal.collections.runtime;

import java.util.AbstractSet;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

public class SetSequence<T> extends AbstractSet<T> implements ISetSequence<T> {
  private final Set<T> set;
  protected SetSequence(Set<T> set) {
    this.set = (set == null ? Collections.<T>emptySet() : set);
  }
  public Iterator<T> iterator() {
    return set.iterator();
  }
  public int size() {
    return set.size();
  }
  public boolean add(T t) {
    return set.add(t);
  }
  public boolean remove(Object o) {
    return set.remove(o);
  }
  public boolean contains(Object o) {
    return set.contains(o);
  }
  public void clear() {
    set.clear();
  }
  public static <T> ISetSequence<T> fromSet(Set<T> set) {
    return (set instanceof ISetSequence ? (ISetSequence<T>) set : new SetSequence<T>(set));
  }
  @SafeVarargs
  public static <T> ISetSequence<T> fromSetAndArray(Set<T> set, T... array) {
    return fromSet(set).addSequence(Sequence.fromArray(array));
  }
  public static <T> ISetSequence<T> fromSetWithValues(Set<T> set, Iterable<? extends T> values) {
    return fromSet(set).addSequence(Sequence.fromIterable(values));
  }
}
