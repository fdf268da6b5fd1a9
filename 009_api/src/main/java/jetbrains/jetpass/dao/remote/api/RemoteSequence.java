/*
 * Each call to iterator starts a new read through dao.createIterator with the DAO's filter and
 * default partial, so iterating twice reads twice. The raw casts let the wildcard DAO type bind to
 * a concrete J.
 */
package jetbrains.jetpass.dao.remote.api;

import java.util.Iterator;

import jetbrains.jetpass.api.IdItem;
import jetbrains.jetpass.client.FieldPartial;
import jetbrains.jetpass.sequence.impl.IterableSequence;
import jetbrains.jetpass.sequence.iter.ImmutableIterator;

/**
 * All items of a DAO read page by page from Hub; each item read is put into the DAO's cache.
 */
public class RemoteSequence<I extends IdItem> extends IterableSequence<I> {

  public RemoteSequence(final RemoteDAO<I, ?, ?> dao) {
    super(new Iterable<I>() {
      public Iterator<I> iterator() {
        return RemoteSequence.iterator((RemoteDAO) dao);
      }
    });
  }

  private static <I extends IdItem, J extends I> Iterator<I> iterator(final RemoteDAO<I, J, ?> dao) {
    final Iterator<J> dtos = dao.createIterator(dao.filter(), (FieldPartial) dao.getDefaultPartial());
    return new ImmutableIterator<I>() {
      public boolean hasNext() {
        return dtos.hasNext();
      }

      public I next() {
        RemoteItemData<I, J> data = dao.put(dtos.next());
        // When put yields no data the element is null, so callers may see null entries.
        return data == null ? null : data.getItem();
      }
    };
  }
}
