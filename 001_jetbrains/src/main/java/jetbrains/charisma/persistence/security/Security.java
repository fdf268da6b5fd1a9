/*
 * Declares the security service contract: root and guest accounts, permission checks globally or
 * per project, projects and project custom fields a user may access, license-driven banning, and
 * user group membership. Only the method signatures are given here, so the behaviour lives
 * entirely in whatever class implements it.
 */
package jetbrains.charisma.persistence.security;

import java.util.List;
import java.util.Map;
import java.util.Set;

import jetbrains.exodus.entitystore.Entity;

public interface Security {

  void invalidate();

  void checkValid();

  void initPermissionScheme(DefaultPermissionScheme defaultPermissionScheme);

  void createRoot(String rootUsername, String rootPassword, String rootEmail);

  /**
   * Returns an ordered List for one Permission; the boolean decides whether archived projects may
   * appear.
   */
  List<Entity> getProjects(Entity user, Permission permission, boolean includeArchivedProjects);

  /**
   * Returns a Set, so each Permission appears at most once regardless of how many roles grant it.
   */
  Set<Permission> getPermissions(Entity user, boolean includeTransitive);

  boolean hasPermission(Entity user, Permission permission);

  boolean hasPermission(Entity user, Permission permission, Entity project);

  Iterable<Entity> getPermittedProjectCustomFields(Entity user, boolean inPortletMenu, boolean inPortletFilter);

  Iterable<Entity> getPermittedProjectCustomFields(Entity user, Entity project, boolean inPortletMenu, boolean inPortletFilter);

  Iterable<Entity> getPermittedProjectCustomFields(Entity user, boolean useInProject, boolean useInIssue, Entity project);

  boolean hasRole(Entity user, String roleName);

  Iterable<Entity> getUserGroups(Entity user);

  void updateRootCredentials(String rootUsername, String rootPassword);

  void restoreRoot(String rootUsername, String rootPassword);

  Entity getRoot();

  Entity getGuest();

  void setGuestBanned(boolean newGuestBanned);

  void banExtraUsers();

  /**
   * Both this and the next method map each Permission to a list of entities for one project; only
   * the next one takes an includeArchived flag.
   */
  Map<Permission, List<Entity>> getPermissionToProject(Entity project);

  Map<Permission, List<Entity>> getPermissionToProjectInMemory(Entity project, boolean includeArchived);

  void removeUserFromAllGroups(Entity user);

  void addUserToUserGroup(Entity user, Entity userGroup);

  void removeUserFromUserGroup(Entity user, Entity userGroup);
}
