/*
 * Resolves a user login string to a user entity for the "User" type, returning null for a null
 * login and otherwise delegating to UserImpl.findUser.
 */
package jetbrains.youtrack.workflow.wrappers;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;

public class UserReferenceResolver implements EnumReferenceResolver<Entity> {
  @Override
  public String getTypeName() {
    return "User";
  }

  @Override
  public Entity resolve(String enumReference) {
    if (enumReference == null) {
      return null;
    }
    final String login = enumReference;
    return UserImpl.findUser(login);
  }
}
