/*
 * Adds nothing to User: the constructor passes the store entity unchanged to User's constructor.
 */
package jetbrains.charisma.restold;

import jetbrains.charisma.rest.User;
import jetbrains.exodus.entitystore.Entity;

/**
 * A user as the legacy REST handlers answer it: the main REST API's user.
 */
public class user extends User {
  public user(Entity user) {
    super(user);
  }
}
