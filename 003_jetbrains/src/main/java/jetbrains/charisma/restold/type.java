/*
 * Adds no state or behaviour of its own: the constructor hands the name unchanged to Type.
 */
package jetbrains.charisma.restold;

import jetbrains.charisma.rest.Type;

/**
 * An issue type as the legacy REST handlers answer it: the main REST API's type.
 */
public class type extends Type {
  public type(String name) {
    super(name);
  }
}
