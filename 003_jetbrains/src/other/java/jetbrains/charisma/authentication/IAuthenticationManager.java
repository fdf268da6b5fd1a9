/*
 * Resolves a login context to an authorized user entity, or to null.
 */
package jetbrains.charisma.authentication;

import com.jetbrains.teamsys.database.Entity;

public interface IAuthenticationManager {

  Entity authorize(LoginContext context);
}
