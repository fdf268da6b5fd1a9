/*
 * Only hands the state entity on to Resolution's constructor; the class adds no fields or methods.
 */
package jetbrains.charisma.restold;

import jetbrains.charisma.rest.Resolution;
import jetbrains.exodus.entitystore.Entity;

/**
 * A resolved state as the legacy REST handlers answer it: the main REST API's resolution.
 */
public class resolution extends Resolution {
  public resolution(Entity state) {
    super(state);
  }
}
