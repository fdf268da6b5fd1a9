/*
 * Per-type item cache contract: items and raw data by id, a version, and hooks for syncing,
 * incoming events and field value requests.
 */
package jetbrains.jetpass.dao.remote.api;

import jetbrains.jetpass.api.IdItem;
import jetbrains.jetpass.api.event.Event;

/**
 * Local cache of the items of one type, kept in step with Hub.
 */
public interface RemoteItemStore<I extends IdItem, J extends I> {

  /**
   * Returns the cached item, fetching it from Hub on a miss.
   */
  I get(String id);

  RemoteItemData<I, J> getData(String id);

  long getVersion();

  void sync();

  void newEvent(Event event);

  void requestFieldValue(String id, String fieldName);
}
