// Stand-in for the entity store library: id of a stored entity (type id + local id).
package jetbrains.exodus.entitystore;

public interface EntityId extends Comparable<EntityId>, java.io.Serializable {
  int getTypeId();

  long getLocalId();
}
