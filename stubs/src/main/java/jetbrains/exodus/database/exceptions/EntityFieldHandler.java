// Stand-in for the entity store library: names one field (property or link) of one entity; a map key.
package jetbrains.exodus.database.exceptions;

import jetbrains.exodus.entitystore.EntityId;

public class EntityFieldHandler {
  private final EntityId entityId;
  private final String fieldName;

  private EntityFieldHandler(EntityId entityId, String fieldName) {
    this.entityId = entityId;
    this.fieldName = fieldName;
  }

  public static EntityFieldHandler create(EntityId entityId, String fieldName) {
    return new EntityFieldHandler(entityId, fieldName);
  }

  public EntityId getEntityId() {
    return entityId;
  }

  public String getFieldName() {
    return fieldName;
  }

  public boolean equals(Object o) {
    if (!(o instanceof EntityFieldHandler)) {
      return false;
    }
    EntityFieldHandler that = (EntityFieldHandler) o;
    return eq(entityId, that.entityId) && eq(fieldName, that.fieldName);
  }

  private static boolean eq(Object a, Object b) {
    return a == null ? b == null : a.equals(b);
  }

  public int hashCode() {
    return (entityId == null ? 0 : entityId.hashCode()) * 31 + (fieldName == null ? 0 : fieldName.hashCode());
  }

  public String toString() {
    return entityId + "." + fieldName;
  }
}
