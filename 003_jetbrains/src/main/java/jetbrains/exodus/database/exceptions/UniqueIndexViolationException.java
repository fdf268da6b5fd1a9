/*
 * Reports a unique index violation as a property validation failure whose property is the first
 * index field, cast to IndexField; the message names the index.
 */
package jetbrains.exodus.database.exceptions;

import jetbrains.exodus.database.Index;
import jetbrains.exodus.database.IndexField;
import jetbrains.exodus.database.TransientEntity;

public class UniqueIndexViolationException extends SimplePropertyValidationException {
  public UniqueIndexViolationException(TransientEntity entity, Index index) {
    super("Index [" + index + "]" + " must be unique.", "Value should be unique", entity, ((IndexField) index.getFields().get(0)).getName());
  }
}
