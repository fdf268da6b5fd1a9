/*
 * Answers access questions against one PermissionData. A fluent chain selects at most one role or
 * permission plus an optional project, and the query methods then read the data's maps under those
 * selectors. Global grants count for every project: canAccess tries them first, and the
 * project-bound lookups add global entries ahead of project ones. The with- and to- methods change
 * this object and return it, so a query meant for reuse should be cloned first.
 */
package jetbrains.jetpass.dao.api.permissionCache;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class PermissionQuery {
  private PermissionData permissionData;
  private Comparator<String> projectIDComparator;
  private String globalProjectUUID;
  private String permissionUUID;
  /**
   * withRole and withPermission each clear the other, so at most one of permissionUUID and
   * rolesUUID is non-null; a null projectUUID means no project is bound.
   */
  private String rolesUUID;
  private String projectUUID;

  public PermissionQuery(PermissionData permissionData, String globalProjectUUID, Comparator<String> projectIDComparator) {
    this.permissionData = permissionData;
    this.globalProjectUUID = globalProjectUUID;
    this.projectIDComparator = projectIDComparator;
  }

  public PermissionQuery withPermission(String permissionUUID) {
    this.permissionUUID = permissionUUID;
    rolesUUID = null;
    return this;
  }

  public PermissionQuery withRole(String roleUUID) {
    permissionUUID = null;
    rolesUUID = roleUUID;
    return this;
  }

  @Deprecated
  public PermissionQuery toSpace(String spaceUUID) {
    return toProject(spaceUUID);
  }

  /**
   * Passing null unbinds the project, so later queries ask about any project.
   */
  public PermissionQuery toProject(String projectUUID) {
    this.projectUUID = projectUUID;
    return this;
  }

  @Deprecated
  public PermissionQuery toGlobalSpace() {
    return toGlobalProject();
  }

  /**
   * Binds the global project UUID given at construction.
   */
  public PermissionQuery toGlobalProject() {
    this.projectUUID = globalProjectUUID;
    return this;
  }

  /**
   * Returns true at once if canAccessGlobal holds. Otherwise it checks the role or permission
   * against the bound project, or anywhere if none is bound. With neither selected, it asks
   * whether any role is held in the project, or anywhere. Example: if role R is held only in
   * project P, withRole(R).toProject(Q) is false and toProject(P) is true.
   */
  public boolean canAccess() {
    if (canAccessGlobal()) return true;
    if (rolesUUID != null) {
      if (projectUUID != null) return defaultMap(permissionData.getRole2project().get(rolesUUID)).containsKey(projectUUID);
      return permissionData.getRole2project().containsKey(rolesUUID);
    } else if (permissionUUID != null) {
      if (projectUUID != null) {
        return defaultMap(permissionData.getPermission2project().get(permissionUUID)).containsKey(projectUUID);
      } else {
        return permissionData.getPermission2project().containsKey(permissionUUID);
      }
    }
    if (projectUUID != null) {
      return permissionData.getProject2role().containsKey(projectUUID);
    }
    return !permissionData.getProject2role().isEmpty();
  }

  /**
   * Ignores the bound project. With neither role nor permission selected, the result is true as
   * soon as any global permission exists; global roles are not consulted in that case.
   */
  public boolean canAccessGlobal() {
    final boolean result;
    if (rolesUUID != null) {
      result = permissionData.getGlobalRoles().containsKey(rolesUUID);
    } else if (permissionUUID != null) {
      result = permissionData.getGlobalPermissions().containsKey(permissionUUID);
    } else {
      result = !permissionData.getGlobalPermissions().isEmpty();
    }
    return result;
  }

  @Deprecated
  public Set<String> getAccessibleSpaces() {
    return getAccessibleProjects();
  }

  /**
   * Ignores the bound project and returns a new set ordered by the comparator. A grant in the
   * global project lists the global project UUID too, because putProject also records it in the
   * nested maps.
   */
  public Set<String> getAccessibleProjects() {
    final Set<String> projectUUIDs = new TreeSet<String>(projectIDComparator);
    if (rolesUUID != null) {
      projectUUIDs.addAll(defaultMap(permissionData.getRole2project().get(rolesUUID)).keySet()); // sorted
    } else if (permissionUUID != null) {
      projectUUIDs.addAll(defaultMap(permissionData.getPermission2project().get(permissionUUID)).keySet()); // sorted
    } else {
      projectUUIDs.addAll(permissionData.getProject2role().keySet()); // sorted
    }
    return projectUUIDs;
  }

  /**
   * With a project bound, global roles come first and then that project's roles, with repeats
   * dropped. Without one, the result is role2project's own key set, a live view rather than a
   * copy.
   */
  public Set<String> getGrantedRoles() {
    final Set<String> roleUUIDs;
    if (projectUUID != null) {
      roleUUIDs = new LinkedHashSet<String>(); // not sorted

      // add global roles
      Map<String, Set<PermissionSource>> roles = permissionData.getGlobalRoles();
      roleUUIDs.addAll(roles.keySet());  // strange order; consider sorting options

      // add roles for this project
      roles = permissionData.getProject2role().get(projectUUID) ;
      roleUUIDs.addAll(defaultMap(roles).keySet()); // strange order; consider sorting options
    } else {
      roleUUIDs = permissionData.getRole2project().keySet();
    }
    return roleUUIDs;
  }

  /**
   * No project-to-permission index exists, so every permission is scanned for the bound project.
   */
  public Set<String> getGrantedPermissions() {
    final Set<String> permissionUUIDs;
    if (projectUUID != null) {
      permissionUUIDs = new LinkedHashSet<String>(); // not sorted

      // add global permissions
      Map<String, Set<PermissionSource>> permissions = permissionData.getGlobalPermissions();
      permissionUUIDs.addAll(permissions.keySet());  // strange order; consider sorting options

      // add permissions for this project
      for (Map.Entry<String, Map<String, Set<PermissionSource>>> permissionUUID_projectUUID : permissionData.getPermission2project().entrySet()) {
        if (permissionUUID_projectUUID.getValue().containsKey(projectUUID))
          permissionUUIDs.add(permissionUUID_projectUUID.getKey());
      }
    } else {
      permissionUUIDs = permissionData.getPermission2project().keySet();
    }
    return permissionUUIDs;
  }

  /**
   * Needs a bound project and a selected role or permission, or it throws IllegalStateException.
   * Global sources are skipped when the bound project is the global one: there role2project[R][G]
   * already holds OwnRole(G,R), and globalRoles[R] holds the distinct OwnGlobalRole object, so
   * both would be listed.
   */
  public Set<PermissionSource> getPermissionSources() {
    if (projectUUID != null) {
      Set<PermissionSource> sources = new LinkedHashSet<PermissionSource>();
      if (rolesUUID != null) {
        if (notEqualForRole(this.projectUUID, globalProjectUUID) && canAccessGlobal()) {
          Set<PermissionSource> permissionSources = defaultSet(permissionData.getGlobalRoles().get(rolesUUID));
          sources.addAll(permissionSources);
        }
        Set<PermissionSource> permissionSources = defaultSet(defaultMap(permissionData.getRole2project().get(rolesUUID)).get(projectUUID));
        sources.addAll(permissionSources);
      } else if (permissionUUID != null) {
        if (notEqualForPermission(this.projectUUID, globalProjectUUID) && canAccessGlobal()) {
          Set<PermissionSource> permissionSources = defaultSet(permissionData.getGlobalPermissions().get(permissionUUID));
          sources.addAll(permissionSources);
        }
        Set<PermissionSource> permissionSources = defaultSet(defaultMap(permissionData.getPermission2project().get(permissionUUID)).get(projectUUID));
        sources.addAll(permissionSources);
      } else {
        throw new IllegalStateException("Neither role nor permission is bound");
      }
      return sources;
    } else {
      throw new IllegalStateException("Project is unbound");
    }
  }

  /**
   * The copy shares the same PermissionData and comparator; only the three selectors are copied.
   */
  @Override
  public PermissionQuery clone() {
    PermissionQuery that = new PermissionQuery(permissionData, globalProjectUUID, projectIDComparator);
    that.permissionUUID = permissionUUID;
    that.rolesUUID = rolesUUID;
    that.projectUUID = projectUUID;
    return that;
  }

  /**
   * Ignores roles and every selector. Returns true when each permission-project pair in that
   * query's data is granted by this data, either globally or in the same project. Example: if that
   * grants P in project A, this passes with P global or with P in A, but fails with P only in B.
   */
  public boolean contains(PermissionQuery that) {
    final Map<String, Map<String, Set<PermissionSource>>> thatPermissions = that.permissionData.getPermission2project();
    final Map<String, Map<String, Set<PermissionSource>>> thisPermissions = permissionData.getPermission2project();
    final Map<String, Set<PermissionSource>> thisGlobalPermissions = permissionData.getGlobalPermissions();

    for (String permissionUUID : thatPermissions.keySet()) {
      if (thisGlobalPermissions.containsKey(permissionUUID)) {
        // this permission is granted globally
        continue;
      }
      final Map<String, Set<PermissionSource>> thisProjects = thisPermissions.get(permissionUUID);
      if ((thisProjects == null) || thisProjects.isEmpty()) {
        // this permission is not granted anywhere
        return false;
      }
      for (String projectUUID : thatPermissions.get(permissionUUID).keySet()) {
        if (!thisProjects.containsKey(projectUUID)) {
          // this permission is not granted in a particular project
          return false;
        }
      }
    }
    return true; // for all data
  }

  /**
   * Treats a missing map as empty, so a lookup on an absent key yields false or an empty set
   * rather than a NullPointerException.
   */
  private static <K, V> Map<K, V> defaultMap(Map<K, V> source) {
    return source != null ? source : Collections.<K, V>emptyMap();
  }

  private static <V> Set<V> defaultSet(Set<V> source) {
    return source != null ? source : Collections.<V>emptySet();
  }

  /**
   * Null-safe inequality; the two helpers below give the same result.
   */
  private static boolean notEqualForRole(Object left, Object right) {
    return left != null ? !left.equals(right) : left != right;
  }

  private static boolean notEqualForPermission(Object left, Object right) {
    return left != null ? !left.equals(right) : left != right;
  }
}
