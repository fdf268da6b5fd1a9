/*
 * Callback that receives the DAO, the item id and the field name of each fetch.
 */
package jetbrains.jetpass.dao.remote.api;

/**
 * Told before a field missing from the cache is fetched from Hub.
 */
public interface FieldFetchListener {

  void fetchRequested(RemoteDAO dao, String id, String fieldName);
}
