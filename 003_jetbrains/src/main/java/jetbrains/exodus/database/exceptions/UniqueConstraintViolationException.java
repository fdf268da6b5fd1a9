/*
 * Property validation failure for a non-unique property, with a message naming entity and property
 * plus "Value should be unique".
 */
package jetbrains.exodus.database.exceptions;

import jetbrains.exodus.database.TransientEntity;

public class UniqueConstraintViolationException extends SimplePropertyValidationException {
  public UniqueConstraintViolationException(TransientEntity entity, String propName) {
    super("Property [" + entity + "." + propName + "]" + " must be unique.", "Value should be unique", entity, propName);
  }
}
