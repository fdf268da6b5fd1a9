/*
 * Builds a value key from a user's group ids and project-role pairs. Both arrays are sorted, so
 * the order in which groups or roles arrive does not matter, and the hash is computed once in the
 * constructor for use in hash-based lookups.
 */
package jetbrains.jetpass.dao.api.permissionCache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jetbrains.jetpass.api.authority.User;
import jetbrains.jetpass.api.authority.UserGroup;
import jetbrains.jetpass.api.security.ProjectRole;

/**
 * Key of a user cluster: users with the same groups and the same project roles share permissions.
 */
public class Handler {
  private final String[] groupUUIDs;
  private final String[] projectRoles;
  private final int hash;

  public Handler(User user, StringInterner interner) {
    this(user.getGroups(), user.getProjectRoles(), interner);
  }

  public Handler(Iterable<? extends UserGroup> groups, Iterable<? extends ProjectRole> projectRoles, StringInterner interner) {
    List<String> groupIds = new ArrayList<String>();
    // Null groups or null project roles are treated as empty, so they yield an empty array.
    if (groups != null) {
      for (UserGroup group : groups) {
        groupIds.add(interner.intern(group.getId()));
      }
    }
    List<String> roleKeys = new ArrayList<String>();
    if (projectRoles != null) {
      for (ProjectRole projectRole : projectRoles) {
        // A missing project or role becomes "null" in the key; for example, project p1 with no
        // role gives "p1/null".
        String projectId = projectRole.getProject() == null ? null : projectRole.getProject().getId();
        String roleId = projectRole.getRole() == null ? null : projectRole.getRole().getId();
        roleKeys.add(projectId + "/" + roleId);
      }
    }
    groupUUIDs = groupIds.toArray(new String[groupIds.size()]);
    this.projectRoles = roleKeys.toArray(new String[roleKeys.size()]);
    // Sorting makes the key independent of order: groups [b, a] and [a, b] give equal handlers.
    Arrays.sort(groupUUIDs);
    Arrays.sort(this.projectRoles);
    // Computed once because the arrays never change after construction; equals compares this hash
    // first as a cheap check before comparing the arrays.
    hash = 31 * Arrays.hashCode(groupUUIDs) + Arrays.hashCode(this.projectRoles);
  }

  public String[] getGroupUUIDs() {
    return groupUUIDs;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof Handler)) return false;
    Handler that = (Handler) o;
    return hash == that.hash && Arrays.equals(groupUUIDs, that.groupUUIDs) && Arrays.equals(projectRoles, that.projectRoles);
  }

  @Override
  public int hashCode() {
    return hash;
  }
}
