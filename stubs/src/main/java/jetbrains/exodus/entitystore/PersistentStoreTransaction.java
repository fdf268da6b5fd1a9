// Stand-in for the entity store library: a transaction over the persistent store.
package jetbrains.exodus.entitystore;

import java.util.Set;
import jetbrains.exodus.database.Index;

public interface PersistentStoreTransaction extends StoreTransaction {
  PersistentEntityStore getStore();

  void updateUniqueKeyIndices(Set<Index> indices);
}
