/*
 * Thread-safe map from item id to cached item data, kept in insertion order. Every access to the
 * map runs under the store's monitor, while the volatile version is read without locking.
 */
package jetbrains.jetpass.dao.remote.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import jetbrains.jetpass.api.IdItem;
import jetbrains.jetpass.sequence.Sequence;
import jetbrains.jetpass.sequence.impl.IterableSequence;

/**
 * Item data by id. The version grows with every change, so item proxies can tell their data is stale.
 */
public class RemoteDataStore<I extends IdItem, J extends I> {
  private final Map<String, RemoteItemData<I, J>> data = new LinkedHashMap<String, RemoteItemData<I, J>>();
  /**
   * Grows on each put, on each remove that found an entry and on each merge; removing an unknown
   * id leaves it unchanged.
   */
  private volatile long version;

  public synchronized RemoteItemData<I, J> getData(String id) {
    return data.get(id);
  }

  public synchronized void putData(String id, RemoteItemData<I, J> itemData) {
    data.put(id, itemData);
    version++;
  }

  public synchronized void removeData(String id) {
    if (data.remove(id) != null) {
      version++;
    }
  }

  /**
   * A snapshot of the items held now.
   */
  public synchronized Sequence<RemoteItemData<I, J>> getAllData() {
    return new IterableSequence<RemoteItemData<I, J>>(new ArrayList<RemoteItemData<I, J>>(data.values()));
  }

  /**
   * Replaces the content by the content of the given store.
   */
  public void merge(RemoteDataStore<I, J> that) {
    Map<String, RemoteItemData<I, J>> newData;
    // Copies the other store's map under that store's lock, then refills this map under its own
    // lock, so the two monitors are never held at once.
    synchronized (that) {
      newData = new LinkedHashMap<String, RemoteItemData<I, J>>(that.data);
    }
    synchronized (this) {
      data.clear();
      data.putAll(newData);
      version++;
    }
  }

  public long getVersion() {
    return version;
  }
}
