// Stand-in for the entity store library: a broken rule on one property.
package jetbrains.exodus.database.exceptions;

import jetbrains.exodus.database.TransientEntity;

public class SimplePropertyValidationException extends DataIntegrityViolationException {
  private final String propertyName;

  public SimplePropertyValidationException(String message, String displayMessage, TransientEntity entity, String propertyName) {
    super(message, displayMessage, entity);
    this.propertyName = propertyName;
  }

  public String getPropertyName() {
    return propertyName;
  }

  public EntityFieldHandler getEntityFieldHandler() {
    return entityId == null ? null : EntityFieldHandler.create(entityId, propertyName);
  }

  public boolean relatesTo(TransientEntity entity, Object fieldIdent) {
    return entityId != null && entity != null && entityId.equals(entity.getId()) && (fieldIdent == null || fieldIdent.equals(propertyName));
  }
}
