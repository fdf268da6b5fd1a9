/*
 * One authentication step that returns a user or null, plus an ordering priority.
 */
package jetbrains.charisma.authentication;

import jetbrains.exodus.entitystore.Entity;

public interface IAuthenticationModule {

  Entity authenticate(LoginContext context);

  int getPriority();
}
