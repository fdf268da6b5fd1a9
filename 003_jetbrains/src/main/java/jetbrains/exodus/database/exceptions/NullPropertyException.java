/*
 * Property validation failure for a required property left empty, with a message naming entity and
 * property plus "Value is required".
 */
package jetbrains.exodus.database.exceptions;

import jetbrains.exodus.database.TransientEntity;

public class NullPropertyException extends SimplePropertyValidationException {
  public NullPropertyException(TransientEntity entity, String propName) {
    super("Property [" + entity + "." + propName + "]" + " can't be empty.", "Value is required", entity, propName);
  }
}
