/*
 * Maps a user group name to its group entity under the "UserGroup" type name, returning null for a
 * null name.
 */
package jetbrains.youtrack.workflow.wrappers;

import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.exodus.entitystore.Entity;

public class GroupReferenceResolver implements EnumReferenceResolver<Entity> {
  @Override
  public String getTypeName() {
    return "UserGroup";
  }

  @Override
  public Entity resolve(String enumReference) {
    if (enumReference == null) {
      return null;
    }

    String groupName = enumReference;
    // The name is passed to the group lookup as given.
    Entity group = UserGroupImpl.findUserGroup(groupName);
    return group;
  }
}
