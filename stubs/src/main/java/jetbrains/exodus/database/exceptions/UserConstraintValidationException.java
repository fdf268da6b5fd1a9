// Stand-in for the entity store library: a rule broken in the application's own checks; the message is shown to the user.
package jetbrains.exodus.database.exceptions;

import jetbrains.exodus.database.TransientEntity;

public class UserConstraintValidationException extends DataIntegrityViolationException {
  public UserConstraintValidationException(String message) {
    super(message, message, null);
  }

  public UserConstraintValidationException(String message, TransientEntity entity) {
    super(message, message, entity);
  }

  public boolean relatesTo(TransientEntity entity, Object fieldIdent) {
    return entityId != null && entity != null && entityId.equals(entity.getId());
  }
}
