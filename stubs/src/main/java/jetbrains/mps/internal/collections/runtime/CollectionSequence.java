// Stand-in for the code generator's collections runtime (not the original library): wraps a collection; changes go to it.
package jetbrains.mps.internal.collections.runtime;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

public class CollectionSequence<T> extends AbstractCollection<T> implements ICollectionSequence<T> {
  private final Collection<T> collection;
  protected CollectionSequence(Collection<T> collection) {
    this.collection = (collection == null ? Collections.<T>emptyList() : collection);
  }
  public Iterator<T> iterator() {
    return collection.iterator();
  }
  public int size() {
    return collection.size();
  }
  public boolean add(T t) {
    return collection.add(t);
  }
  public boolean remove(Object o) {
    return collection.remove(o);
  }
  public boolean contains(Object o) {
    return collection.contains(o);
  }
  public void clear() {
    collection.clear();
  }
  public static <T> ICollectionSequence<T> fromCollection(Collection<T> collection) {
    return (collection instanceof ICollectionSequence ? (ICollectionSequence<T>) collection : new CollectionSequence<T>(collection));
  }
  public static <T> ICollectionSequence<T> fromCollectionWithValues(Collection<T> collection, Iterable<? extends T> values) {
    ICollectionSequence<T> seq = fromCollection(collection);
    seq.addSequence(Sequence.fromIterable(values));
    return seq;
  }
}
