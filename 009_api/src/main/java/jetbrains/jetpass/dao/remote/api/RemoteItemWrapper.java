/*
 * Value wrapper that swaps a reference for the cached item with the same id.
 */
package jetbrains.jetpass.dao.remote.api;

import jetbrains.jetpass.api.IdItem;

/**
 * Replaces a referenced DTO by the cached item of its store; the DTO itself when no store is known.
 */
public class RemoteItemWrapper<I extends IdItem> implements RemoteValueWrapper<I> {
  private final RemoteItemStore<I, ?> store;

  public RemoteItemWrapper(RemoteItemStore<I, ?> store) {
    this.store = store;
  }

  public I wrap(Object value) {
    if (value == null) {
      return null;
    }
    I reference = (I) value;
    // Without a store or an id there is nothing to look up, and if the store yields null the
    // reference itself is returned.
    if (store == null || reference.getId() == null) {
      return reference;
    }
    I item = store.get(reference.getId());
    return item == null ? reference : item;
  }
}
