/*
 * Only passes the message text on to Error's constructor.
 */
package jetbrains.charisma.restold;

import jetbrains.charisma.rest.Error;

/**
 * An error as the legacy REST handlers answer it: the main REST API's error.
 */
public class error extends Error {
  public error(String error) {
    super(error);
  }
}
