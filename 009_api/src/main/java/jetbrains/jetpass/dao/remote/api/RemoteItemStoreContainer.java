/*
 * Registry contract that finds the item cache kept for a given item class.
 */
package jetbrains.jetpass.dao.remote.api;

import jetbrains.jetpass.api.IdItem;

public interface RemoteItemStoreContainer {

  /**
   * Returns the store registered for the item type, or null.
   */
  <I extends IdItem> RemoteItemStore<I, ? extends I> getRemoteDataStore(Class<I> type);
}
