// Stand-in for the entity store library: a named store of entities.
package jetbrains.exodus.entitystore;

public interface EntityStore {
  String getName();

  String getLocation();

  StoreTransaction beginTransaction();

  StoreTransaction getCurrentTransaction();

  /**
   * The thread's current transaction (for the persistent store: a read view when there is none).
   */
  StoreTransaction getThreadSession();

  void close();
}
