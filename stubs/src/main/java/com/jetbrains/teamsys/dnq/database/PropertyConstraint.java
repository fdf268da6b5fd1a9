// Stand-in for the dnq library: a check on the value of one property, run before a session is flushed.
package com.jetbrains.teamsys.dnq.database;

import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.SimplePropertyValidationException;

public abstract class PropertyConstraint<T> {

  public abstract boolean isValid(T value);

  public abstract String getExceptionMessage(String propertyName, T value);

  /**
   * The violation for the entity's value, or null when the value is valid.
   */
  public SimplePropertyValidationException check(TransientEntity entity, String propertyName, T value) {
    if (value == null || isValid(value)) {
      return null;
    }
    return new SimplePropertyValidationException(getExceptionMessage(propertyName, value), "Invalid value of property " + propertyName, entity, propertyName);
  }
}
