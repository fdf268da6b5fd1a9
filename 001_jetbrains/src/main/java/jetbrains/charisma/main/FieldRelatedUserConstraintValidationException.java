/*
 * Carries, besides the message and entity handed to UserConstraintValidationException, the name of
 * the offending field, which getFieldName returns unchanged; it is null if the thrower passed
 * null.
 */
package jetbrains.charisma.main;

import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;

/**
 * A rule violation the user made in one field of an entity, so that the form can mark the field.
 */
public class FieldRelatedUserConstraintValidationException extends UserConstraintValidationException {
  private final String fieldName;

  public FieldRelatedUserConstraintValidationException(String message, TransientEntity entity, String fieldName) {
    super(message, entity);
    this.fieldName = fieldName;
  }

  public String getFieldName() {
    return fieldName;
  }
}
