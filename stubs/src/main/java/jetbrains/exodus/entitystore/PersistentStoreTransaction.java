// Stand-in for the entity store library: a transaction over the persistent store.
package jetbrains.exodus.entitystore;

public interface PersistentStoreTransaction extends StoreTransaction {
  PersistentEntityStore getStore();
}
