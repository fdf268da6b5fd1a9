// Stand-in for the entity store library: persistent entity id; text form "typeId-localId".
package jetbrains.exodus.entitystore;

import java.io.Serializable;

public class PersistentEntityId implements EntityId, Serializable {
  private final int typeId;
  private final long localId;
  // version of the entity this id was taken from (-1: any); not part of the id's identity
  private final int version;

  public PersistentEntityId(int typeId, long localId) {
    this(typeId, localId, -1);
  }

  public PersistentEntityId(int typeId, long localId, int version) {
    this.typeId = typeId;
    this.localId = localId;
    this.version = version;
  }

  public PersistentEntityId(EntityId id) {
    this(id.getTypeId(), id.getLocalId());
  }

  public PersistentEntityId(EntityId id, int version) {
    this(id.getTypeId(), id.getLocalId(), version);
  }

  public int getVersion() {
    return version;
  }

  public int getTypeId() {
    return typeId;
  }

  public long getLocalId() {
    return localId;
  }

  public int compareTo(EntityId o) {
    if (typeId != o.getTypeId()) {
      return typeId < o.getTypeId() ? -1 : 1;
    }
    return localId < o.getLocalId() ? -1 : (localId == o.getLocalId() ? 0 : 1);
  }

  public boolean equals(Object o) {
    return o instanceof EntityId && ((EntityId) o).getTypeId() == typeId && ((EntityId) o).getLocalId() == localId;
  }

  public int hashCode() {
    return typeId * 31 + (int) (localId ^ (localId >>> 32));
  }

  public String toString() {
    return typeId + "-" + localId;
  }

  public void toString(StringBuilder builder) {
    builder.append(typeId).append('-').append(localId);
  }

  public static PersistentEntityId toEntityId(String representation) {
    int dash = representation.indexOf('-');
    if (dash <= 0) {
      throw new IllegalArgumentException("Invalid entity id: " + representation);
    }
    try {
      return new PersistentEntityId(Integer.parseInt(representation.substring(0, dash)), Long.parseLong(representation.substring(dash + 1)));
    } catch (NumberFormatException e) {
      throw new IllegalArgumentException("Invalid entity id: " + representation);
    }
  }
}
