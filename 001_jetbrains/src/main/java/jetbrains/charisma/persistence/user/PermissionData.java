/*
 * Builds a per-user table of the projects where each permission applies, from the user's own role
 * assignments plus those taken from their groups. The constructor merges group data from
 * InitParams, maps each permission to a set of projects, then turns each set into a list ordered
 * by params.sortedProjects and strips archived projects from issue-related permissions. The
 * unordered sets stay in _permissionToProject for getProjectsForPermission, while
 * getPermissionToProject returns the ordered, filtered lists. handle, built by createHandle from
 * role and group ids, is what hashCode uses.
 */
package jetbrains.charisma.persistence.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.security.RoleImpl;
import jetbrains.exodus.core.dataStructures.Pair;
import jetbrains.exodus.core.dataStructures.hash.HashMap;
import jetbrains.exodus.core.dataStructures.hash.HashSet;
import jetbrains.exodus.core.dataStructures.hash.LongHashMap;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.util.StringInterner;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;

class PermissionData extends BasePermissionsData {
  private final Set<Entity> roles;
  private final Set<Entity> userRoles;
  /**
   * Ordered project lists; an issue-related permission maps to null when every project holding it
   * is archived.
   */
  private final Map<Permission, List<Entity>> permissionToProject;
  private Map<Permission, Set<Entity>> _permissionToProject;
  protected final String handle;

  @SuppressWarnings(value = {"unchecked"})
  public PermissionData(Set<Entity> ownRoles, Set<Entity> roles, Set<Entity> groups, String handle, InitParams params) {
    super(groups);
    this.handle = handle;
    // Fast path: a user with no own roles in exactly one group takes that group's precomputed sets
    // as they are; with no entry for the group, the passed sets are kept.
    if (ownRoles.isEmpty() && groups.size() == 1) {
      final Entity group = groups.iterator().next();
      Pair<Set<Entity>, Set<Entity>> pair = params.allGroupsData.get(group.getId().getLocalId());
      if (pair != null) {
        ownRoles = pair.getFirst();
        roles = pair.getSecond();
      }
    } else {
      // With no own roles, fresh sets receive the group data; otherwise the passed-in sets
      // themselves are extended by it.
      if (ownRoles.isEmpty()) {
        ownRoles = new HashSet<Entity>();
        roles = new HashSet<Entity>();
      }
      for (Entity group : groups) {
        Pair<Set<Entity>, Set<Entity>> pair = params.allGroupsData.get(group.getId().getLocalId());
        if (pair != null) {
          ownRoles.addAll(pair.getFirst());
          roles.addAll(pair.getSecond());
        }
      }
    }
    this.userRoles = ownRoles;
    this.roles = roles;
    this._permissionToProject = new HashMap<Permission, Set<Entity>>();
    // Must run before the list building below, which reads _permissionToProject.
    calculatePermissionToProjects(ownRoles, this._permissionToProject, params);
    calculateProjectCustomFields(params.allProjectCustomFields, params.privateFields);

    final Map<Permission, List<Entity>> permissionToProject = new HashMap<Permission, List<Entity>>();
    for (Map.Entry<Permission, Set<Entity>> perm : this._permissionToProject.entrySet()) {
      final Set<Entity> filter = perm.getValue();
      // Example: sortedProjects [A, B, C] and set {C, A} give the list [A, C].
      final ArrayList value = new ArrayList(filter.size());
      // value must be project-sorted!
      for (Entity p : params.sortedProjects) {
        if (filter.contains(p)) {
          value.add(p);
        }
      }
      permissionToProject.put(perm.getKey(), value);
    }

    // Issue-related permissions held only in archived projects are cleared; otherwise archived projects are dropped from the list
    for (Permission issueRelatedPermission : SetSequence.fromSet(params.issueRelatedPermissions)) {
      final List<Entity> projectsWithPermission = permissionToProject.get(issueRelatedPermission);
      if (projectsWithPermission == null) {
        continue;
      }
      // containsAll is true for an empty list, so a permission whose list is empty also becomes
      // null. Example: list [A, B] with B archived becomes [A]; with both archived it becomes
      // null.
      if (params.archivedProjects.containsAll(projectsWithPermission)) {
        permissionToProject.put(issueRelatedPermission, null);
      } else {
        ListIterator<Entity> listIterator = projectsWithPermission.listIterator();
        while (listIterator.hasNext()) {
          Entity project = listIterator.next();
          if (params.archivedProjects.contains(project)) {
            listIterator.remove();
          }
        }
      }
    }
    this.permissionToProject = permissionToProject;
  }

  @Override
  public int hashCode() {
    return handle.hashCode();
  }

  public Map<Permission, List<Entity>> getPermissionToProject() {
    return permissionToProject;
  }

  public Set<Entity> getUserRoles() {
    return userRoles;
  }

  public Set<Entity> getRoles() {
    return roles;
  }

  /**
   * For each own user role, every permission of its role gains that user role's projects, or every
   * project in sortedProjects when it lists none; results from several roles are unioned under the
   * key from RoleImpl.fromDeprecated.
   */
  private void calculatePermissionToProjects(Set<Entity> ownRoles, Map<Permission, Set<Entity>> permissionToProjects, InitParams params) {
    for (final Entity ur : ownRoles) {
      for (final Entity perm : Sequence.fromIterable(AssociationSemantics.getToMany(AssociationSemantics.getToOne(ur, "role"), "permissions"))) {
        final Permission permissionKey = RoleImpl.fromDeprecated(perm);
        Set<Entity> projects = permissionToProjects.get(permissionKey);
        // A set that already exists but is empty is skipped, so later roles add nothing to it.
        if (projects != null && projects.isEmpty()) {
          continue;
        }
        if (projects == null) {
          projects = new HashSet<Entity>();
          permissionToProjects.put(permissionKey, projects);
        }
        final Iterable<Entity> ur_projects = AssociationSemantics.getToMany(ur, "projects");
        final Iterator<Entity> itr = ur_projects.iterator();
        if (itr.hasNext()) {
          do {
            projects.add(itr.next());
          } while (itr.hasNext());
        } else {
          // user role without explicit projects applies to all projects
          projects.addAll(params.sortedProjects);
        }
      }
    }
  }

  @Override
  protected Set<Entity> getProjectsForPermission(Permission permission) {
    // Returns the unordered set with archived projects included, or null when no own role grants
    // the permission.
    return _permissionToProject.get(permission);
  }

  /**
   * Appends 'r' plus each role's local id, then 'g' plus each group's local id, and interns the
   * result; roles 5 and 7 with group 3 give "r5r7g3". Order follows the iterables, and groups may
   * be null.
   */
  static String createHandle(Iterable<Entity> roles, Iterable<Entity> groups) {
    final StringBuilder builder = new StringBuilder(20);
    for (final Entity role : roles) {
      builder.append('r').append(role.getId().getLocalId());
    }
    if (groups != null) {
      for (final Entity group : groups) {
        builder.append('g').append(group.getId().getLocalId());
      }
    }
    return StringInterner.intern(builder.toString());
  }

  /**
   * Lookup data filled by the caller: allGroupsData is keyed by group local id and holds (own
   * roles, roles) pairs, and sortedProjects sets the order of the output lists.
   */
  public static class InitParams {
    public LongHashMap<Pair<Set<Entity>, Set<Entity>>> allGroupsData;
    public List<Entity> allProjectCustomFields;
    public List<Entity> sortedProjects;
    public Set<Permission> issueRelatedPermissions;
    public Set<Entity> archivedProjects;
    public Set<Entity> privateFields;
  }
}
