/*
 * Builds an index of the roles and permissions a user, group or service holds in each project,
 * with each grant tagged with the reasons (PermissionSource objects) it was given. Each public
 * constructor first merges data already built for groups or a parent group, attributing every
 * merged entry to that group, and then adds the subject's own project roles. addProjectRoles
 * passes each role and permission through putProject, which fills the per-project indexes and, for
 * the global project, the global maps as well. The getters hand out the live maps, which
 * PermissionQuery reads.
 */
package jetbrains.jetpass.dao.api.permissionCache;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import jetbrains.jetpass.api.security.Permission;
import jetbrains.jetpass.api.security.Project;
import jetbrains.jetpass.api.security.ProjectRole;
import jetbrains.jetpass.api.security.Role;

public class PermissionData {
  /**
   * Built by the private constructor, so all five maps start empty and queries on it find no role,
   * permission or project.
   */
  public static final PermissionData EMPTY = new PermissionData();
  // K = role-uuid, V = map of K = project-uuid & V = reasons to grant this role
  private Map<String, Map<String, Set<PermissionSource>>> role2project = new HashMap<String, Map<String, Set<PermissionSource>>>();
  // K = permission-uuid, V = map of K = project-uuid & V = reasons to grant this permission
  private Map<String, Map<String, Set<PermissionSource>>> permission2project = new HashMap<String, Map<String, Set<PermissionSource>>>();
  // K = project-uuid, V = map of K = role-uuid and V = reasons to grant this role
  private Map<String, Map<String, Set<PermissionSource>>> project2role = new HashMap<String, Map<String, Set<PermissionSource>>>();
  // K = role-uuid, V = reasons to grant this role at global project
  private Map<String, Set<PermissionSource>> globalRoles = new HashMap<String, Set<PermissionSource>>();
  // K = permission-uuid, V = reasons to grant this global permission
  private Map<String, Set<PermissionSource>> globalPermissions = new HashMap<String, Set<PermissionSource>>();


  private PermissionData() {
    // this is empty
  }

  /**
   * For a user, every group's data is merged first, each entry attributed to a containingGroup
   * source for that group's UUID, and then the user's own project roles are added on top.
   */
  public PermissionData(String globalProjectUUID, Iterable<? extends ProjectRole> userProjectRoles, Map<String, PermissionData> groupPermissionDatas, PermissionCache.ProjectIDComparator projectIDComparator, StringInterner interner) {
    for (String groupUUID : groupPermissionDatas.keySet()) {
      addPermissionData(groupPermissionDatas.get(groupUUID), PermissionSource.containingGroup(groupUUID));
    }
    addProjectRoles(globalProjectUUID, userProjectRoles, projectIDComparator, interner);
  }

  /**
   * For a group, a null parent means only the group's own roles are recorded; otherwise the
   * parent's grants are merged in under a single parentGroup source.
   */
  public PermissionData(String globalProjectUUID, Iterable<? extends ProjectRole> groupProjectRoles, String parentGroupUUID, PermissionData parentGroupPermissions, PermissionCache.ProjectIDComparator projectIDComparator, StringInterner interner) {
    if (parentGroupPermissions != null)
      addPermissionData(parentGroupPermissions, PermissionSource.parentGroup(parentGroupUUID));
    addProjectRoles(globalProjectUUID, groupProjectRoles, projectIDComparator, interner);
  }

  public PermissionData(String globalProjectUUID, Iterable<? extends ProjectRole> serviceProjectRoles, PermissionCache.ProjectIDComparator projectIDComparator, StringInterner interner) {
    addProjectRoles(globalProjectUUID, serviceProjectRoles, projectIDComparator, interner);
  }

  /**
   * These getters return the maps themselves, not copies, so any change made through them alters
   * this instance, including the shared EMPTY one.
   */
  public Map<String, Map<String, Set<PermissionSource>>> getRole2project() {
    return role2project;
  }

  public Map<String, Map<String, Set<PermissionSource>>> getPermission2project() {
    return permission2project;
  }

  public Map<String, Map<String, Set<PermissionSource>>> getProject2role() {
    return project2role;
  }

  public Map<String, Set<PermissionSource>> getGlobalRoles() {
    return globalRoles;
  }

  public Map<String, Set<PermissionSource>> getGlobalPermissions() {
    return globalPermissions;
  }

  /**
   * For each project role, the project is registered with the comparator so later sorting knows
   * it, both IDs are interned, the role is recorded under one OwnRole source, each of its
   * permissions is recorded under that same source, and the project is then linked back to the
   * role.
   */
  private void addProjectRoles(String globalProjectUUID, Iterable<? extends ProjectRole> projectRoles, PermissionCache.ProjectIDComparator projectIDComparator, StringInterner interner) {
    for (ProjectRole projectRole : projectRoles) {
      final Role role = projectRole.getRole();
      final Project project = projectRole.getProject();

      projectIDComparator.addProject(project, interner);

      final String projectUUID = interner.intern(project.getId());
      final String roleUUID = interner.intern(role.getId());
      PermissionSource roleSource = PermissionSource.ownRole(projectUUID, roleUUID);
      Set<PermissionSource> projectRoleSources = putProject(globalProjectUUID, role2project, globalRoles, roleUUID, projectUUID, roleSource);

      Iterable<? extends Permission> permissions = role.getPermissions();
      for (Permission p : permissions) {
        String permissionID = p.getId();
        // A permission without an ID stops the loop with an exception, and entries already added
        // for earlier roles and permissions stay in the maps.
        if (permissionID == null) throw new NullPointerException("ID for permission " + p + " is undefined");
        putProject(globalProjectUUID, permission2project, globalPermissions, interner.intern(permissionID), projectUUID, roleSource);
      }

      Map<String, Set<PermissionSource>> roles = project2role.get(projectUUID);
      if (roles == null) {
        roles = new HashMap<String, Set<PermissionSource>>();
        project2role.put(projectUUID, roles);
      }
      // If the role is already listed for this project, for example from a merged group, the
      // existing set is kept; otherwise the set returned by putProject is stored, so role2project
      // and project2role then share one set object.
      if (!roles.containsKey(roleUUID))
        roles.put(roleUUID, projectRoleSources);
    }
  }
  
  /**
   * Finds or creates the nested map and source set for uuid and project, then adds the source. For
   * example, role R held in global project G gives role2project[R][G] = {OwnRole(G,R)} and
   * globalRoles[R] = {OwnGlobalRole(G,R)}. The returned set is the per-project one, not the global
   * one.
   */
  private Set<PermissionSource> putProject(String globalProjectUUID, Map<String, Map<String, Set<PermissionSource>>> uuid2project, Map<String, Set<PermissionSource>> globalUUIDs, String uuid, String projectUUID, PermissionSource permissionSource) {
    Map<String, Set<PermissionSource>> projects = uuid2project.get(uuid);
    if (projects == null) {
      projects = new HashMap<String, Set<PermissionSource>>();
      uuid2project.put(uuid, projects);
    }

    Set<PermissionSource> sources = projects.get(projectUUID);
    if (sources == null) {
      sources = new HashSet<PermissionSource>();
      projects.put(projectUUID, sources);
    }

    sources.add(permissionSource);

    // A null global project UUID matches only a null project UUID.
    boolean isGlobalProject = isEqual(globalProjectUUID, projectUUID);
    if (isGlobalProject) {
      Set<PermissionSource> globalSources = globalUUIDs.get(uuid);
      if (globalSources == null) {
        globalSources = new HashSet<PermissionSource>();
        globalUUIDs.put(uuid, globalSources);
      }
      globalSources.add(permissionSource.getGlobal());
    }

    return sources;
  }

  /**
   * Global maps receive permissionSource.getGlobal(); for group sources this is the same object.
   */
  private void addPermissionData(final PermissionData permissionData, final PermissionSource permissionSource) {
    deepCopy(role2project, permissionData.role2project, permissionSource);
    deepCopy(permission2project, permissionData.permission2project, permissionSource);
    deepCopy(project2role, permissionData.project2role, permissionSource);
    deepCopyPermissionSources(globalRoles, permissionData.globalRoles, permissionSource.getGlobal());
    deepCopyPermissionSources(globalPermissions, permissionData.globalPermissions, permissionSource.getGlobal());
  }

  /**
   * Only the keys of the other instance are carried over: each outer key gets an inner map
   * (created sized to the source's inner map if missing), and its inner keys are passed on to
   * deepCopyPermissionSources.
   */
  private static void deepCopy(Map<String, Map<String, Set<PermissionSource>>> target, Map<String, Map<String, Set<PermissionSource>>> source, PermissionSource permissionSource) {
    if (source.size() == 0) {
      return;
    }

    Iterator<Map.Entry<String, Map<String, Set<PermissionSource>>>> iter = source.entrySet().iterator();
    while (iter.hasNext()) {
      Map.Entry<String, Map<String, Set<PermissionSource>>> next = iter.next();

      Map<String, Set<PermissionSource>> targetValue = target.get(next.getKey());
      if (targetValue == null) {
        targetValue = new HashMap<String, Set<PermissionSource>>(next.getValue().size());
        target.put(next.getKey(), targetValue);
      }

      deepCopyPermissionSources(targetValue, next.getValue(), permissionSource);
    }
  }

  /**
   * An existing target set keeps the sources it already had, and the given source is added.
   * PermissionSource does not override equals, so the set drops only a repeat of the same object.
   */
  private static void deepCopyPermissionSources(Map<String, Set<PermissionSource>> target, Map<String, Set<PermissionSource>> source, PermissionSource permissionSource) {
    if (source.size() == 0) {
      return;
    }

    Iterator<Map.Entry<String, Set<PermissionSource>>> iter = source.entrySet().iterator();
    while (iter.hasNext()) {
      Map.Entry<String, Set<PermissionSource>> next = iter.next();

      Set<PermissionSource> targetValue = target.get(next.getKey());
      if (targetValue == null) {
        targetValue = new HashSet<PermissionSource>(1);
        target.put(next.getKey(), targetValue);
      }

      // the copied entry is attributed to the given source rather than its original reasons
      targetValue.add(permissionSource);
    }
  }

  /**
   * Null-safe equality: two nulls are equal, and null never equals a non-null value.
   */
  private static boolean isEqual(Object left, Object right) {
    return left != null ? left.equals(right) : left == right;
  }
}
