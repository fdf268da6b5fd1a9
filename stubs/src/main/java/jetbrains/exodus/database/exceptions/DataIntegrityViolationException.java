// Stand-in for the entity store library: one broken rule of the data (what, the message for users, which entity).
package jetbrains.exodus.database.exceptions;

import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.EntityStoreException;

public abstract class DataIntegrityViolationException extends EntityStoreException {
  protected final String displayMessage;
  protected final EntityId entityId;

  protected DataIntegrityViolationException(String message, String displayMessage, Entity entity) {
    super(message);
    this.displayMessage = displayMessage;
    this.entityId = entity == null ? null : entity.getId();
  }

  public String getDisplayMessage() {
    return displayMessage == null ? getMessage() : displayMessage;
  }

  public EntityId getEntityId() {
    return entityId;
  }

  public EntityFieldHandler getEntityFieldHandler() {
    return entityId == null ? null : EntityFieldHandler.create(entityId, null);
  }

  /**
   * By default any field of the entity matches: only ids are compared.
   */
  public boolean relatesTo(TransientEntity entity, Object fieldIdent) {
    return entityId != null && entity != null && entityId.equals(entity.getId());
  }
}
