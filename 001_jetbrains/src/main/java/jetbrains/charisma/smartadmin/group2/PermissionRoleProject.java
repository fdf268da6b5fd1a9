/*
 * Groups one permission with the roles and projects collected for it. Only the permission is fixed
 * at construction. Callers fill the insertion-ordered, duplicate-free sets and the flag
 * afterwards.
 */
package jetbrains.charisma.smartadmin.group2;

import java.util.LinkedHashSet;
import java.util.Set;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.exodus.entitystore.Entity;

/**
 * One row of a group's permissions: the roles granting the permission and the projects they grant
 * it in, or all projects.
 */
public class PermissionRoleProject {
  public final Permission permission;
  public final Set<Entity> roles = new LinkedHashSet<Entity>();
  public final Set<Entity> projects = new LinkedHashSet<Entity>();
  /**
   * Kept apart from projects, and nothing here keeps the flag and the set in agreement.
   */
  public boolean allProjects;

  public PermissionRoleProject(Permission permission) {
    this.permission = permission;
  }
}
