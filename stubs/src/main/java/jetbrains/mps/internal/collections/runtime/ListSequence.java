// Stand-in for the code generator's collections runtime (not the original library): wraps a list; changes go to it; saved with a report's data when the list is.
package jetbrains.mps.internal.collections.runtime;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class ListSequence<T> extends AbstractList<T> implements IListSequence<T>, Serializable {
  private final List<T> list;
  protected ListSequence(List<T> list) {
    this.list = (list == null ? Collections.<T>emptyList() : list);
  }
  public T get(int index) {
    return list.get(index);
  }
  public int size() {
    return list.size();
  }
  public T set(int index, T element) {
    return list.set(index, element);
  }
  public void add(int index, T element) {
    list.add(index, element);
  }
  public T remove(int index) {
    return list.remove(index);
  }
  public Iterator<T> iterator() {
    return list.iterator();
  }
  public ListIterator<T> listIterator(int index) {
    return list.listIterator(index);
  }
  public static <T> IListSequence<T> fromList(List<T> list) {
    return (list instanceof IListSequence ? (IListSequence<T>) list : new ListSequence<T>(list));
  }
  @SafeVarargs
  public static <T> IListSequence<T> fromListAndArray(List<T> list, T... array) {
    IListSequence<T> seq = fromList(list);
    seq.addSequence(Sequence.fromArray(array));
    return seq;
  }
  public static <T> IListSequence<T> fromListWithValues(List<T> list, Iterable<? extends T> values) {
    IListSequence<T> seq = fromList(list);
    seq.addSequence(Sequence.fromIterable(values));
    return seq;
  }
}
