/*
 * The per-user counterpart of the group permission row, with an added set of groups. Only the
 * permission is fixed at construction. Callers fill the insertion-ordered, duplicate-free sets and
 * the flag afterwards.
 */
package jetbrains.charisma.smartadmin.user2;

import java.util.LinkedHashSet;
import java.util.Set;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.exodus.entitystore.Entity;

/**
 * One row of a user's permissions: the roles granting the permission, the groups the user has it
 * through, and the projects it holds in, or all projects.
 */
public class PermissionGroupRoleProject {
  public final Permission permission;
  public final Set<Entity> roles = new LinkedHashSet<Entity>();
  public final Set<Entity> groups = new LinkedHashSet<Entity>();
  public final Set<Entity> projects = new LinkedHashSet<Entity>();
  /**
   * Kept apart from projects, and nothing here keeps the flag and the set in agreement.
   */
  public boolean allProjects;

  public PermissionGroupRoleProject(Permission permission) {
    this.permission = permission;
  }
}
