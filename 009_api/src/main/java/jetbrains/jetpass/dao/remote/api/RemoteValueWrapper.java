/*
 * Single-method conversion contract used by the item and iterable wrappers.
 */
package jetbrains.jetpass.dao.remote.api;

/**
 * Turns a value read from a DTO into the value an item proxy returns.
 */
public interface RemoteValueWrapper<T> {

  T wrap(Object value);
}
