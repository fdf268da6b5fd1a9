/*
 * Answers YouTrack security questions from Hub's permission cache. Users, permissions, roles and
 * projects are translated to Hub ids, and Hub's answers are mapped back to YouTrack entities.
 * Custom field queries go to a HubPermissionsCache. Project lists for the global space come from
 * an in-memory sorted list of all projects. initCache must run before use, and invalidate followed
 * by checkValid on one thread refreshes both caches.
 */
package jetbrains.youtrack.ring.sync;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.security.Security;
import jetbrains.charisma.persistence.security.UserGroupRootImpl;
import jetbrains.charisma.persistence.user.BaseSecurity;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.jetpass.dao.remote.api.RemoteAPI;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HubSecurityImpl extends BaseSecurity implements Security {

  /**
   * A Hub space id that, when present among a user's accessible spaces, stands for every project.
   */
  public static String GLOBAL_SPACE_UUID = "0";

  /**
   * These four fields are set only by initCache; methods other than invalidate and checkValid
   * dereference them without a check, so they need initCache first.
   */
  private volatile HubPermissionsCache customFieldsCache;
  private volatile RingUuidCache uuidCache;
  private volatile RemoteAPI remoteApi;
  private volatile AllProjectsCache allProjectsCache;

  /**
   * Lookups are assigned before the caches are built, because both caches query data while
   * constructing. The listener is created last, once there is something to invalidate.
   */
  public void initCache() {
    uuidCache = (RingUuidCache) ServiceLocator.getBean("ringUuidCache");
    remoteApi = (RemoteAPI) ServiceLocator.getBean("ringRemoteApi");
    allProjectsCache = new AllProjectsCache();
    customFieldsCache = new HubPermissionsCache();
    customFieldsCache.recalculate();
    // forces creation of the listener bean, which registers itself with the permission cache
    ((HubPermissionsCacheInvalidationListener) ServiceLocator.getBean("hubPermissionsCacheInvalidationListener")).hashCode();
  }

  public void invalidate() {
    // allProjectsCache is assigned before customFieldsCache in initCache, so a non-null
    // customFieldsCache implies allProjectsCache is set too.
    if (customFieldsCache != null) {
      allProjectsCache.invalidate();
      customFieldsCache.invalidate();
    }
  }

  public void checkValid() {
    if (customFieldsCache != null) {
      allProjectsCache.checkValid();
      customFieldsCache.checkValid();
    }
  }

  public Iterable<Entity> getPermittedProjectCustomFields(Entity user, boolean sorted, boolean read) {
    return customFieldsCache.getPermittedProjectCustomFields(user, sorted, read);
  }

  public Iterable<Entity> getPermittedProjectCustomFields(Entity user, Entity bundle, boolean sorted, boolean read) {
    return customFieldsCache.getPermittedProjectCustomFields(user, bundle, sorted, read);
  }

  public Iterable<Entity> getPermittedProjectCustomFields(Entity user, boolean sorted, boolean read, Entity prototype) {
    return customFieldsCache.getPermittedProjectCustomFields(user, sorted, read, prototype);
  }

  /**
   * Each granted Hub permission id is mapped through uuidCache to zero or more YouTrack
   * permissions. Ids with no mapping are skipped, and duplicates collapse in the set.
   */
  public Set<Permission> getPermissions(Entity user, boolean inMemory) {
    String userUUID = getUserUUID(user);
    final Set<String> grantedPermissions = remoteApi.getPermissionCache().user(userUUID, true).getGrantedPermissions();
    final Set<Permission> res = new HashSet<Permission>();
    SetSequence.fromSet(grantedPermissions).visitAll(new IVisitor<String>() {
      public void visit(String it) {
        // A null list means Hub granted a permission with no YouTrack counterpart.
        List<Permission> permissions = uuidCache.getPermissions(it);
        if (permissions != null) {
          for (Permission permission : ListSequence.fromList(permissions)) {
            res.add(permission);
          }
        }
      }
    });
    return res;
  }

  public List<Entity> getProjects(Entity user, Permission permission, boolean includeArchived) {
    return getProjects(getUserUUID(user), permission, includeArchived);
  }

  /**
   * An empty result becomes null, so callers must check for null, not emptiness.
   */
  public List<Entity> getProjects(String userRingId, Permission permission, boolean includeArchived) {
    List<Entity> projects = getProjectsInternal(userRingId, permission, includeArchived);
    return projects.size() == 0 ? null : projects;
  }

  /**
   * When the global space is present, the shared unmodifiable sorted list is returned. Otherwise a
   * new list is built in the iteration order of the space set.
   */
  private List<Entity> getProjectsInternal(String userRingId, Permission permission, boolean includeArchived) {
    String permissionUUID = getPermissionUUID(permission);
    Set<String> spaces = remoteApi.getPermissionCache().user(userRingId, true).withPermission(permissionUUID).getAccessibleSpaces();
    // For example, spaces {"0", "abc"} return every project and ignore "abc".
    if (spaces.contains(GLOBAL_SPACE_UUID)) {
      return allProjectsCache.getAllProjectsSorted(includeArchived);
    }
    List<Entity> result = new ArrayList<Entity>();
    for (String spaceUuid : spaces) {
      Entity project = uuidCache.getProject(spaceUuid);
      // Spaces with no matching project are skipped. Archived projects are dropped unless
      // includeArchived is set.
      if (!EntityOperations.equals(project, null) && (includeArchived || !((ProjectImpl) DnqUtils.getPersistentClassInstance(project, "Project")).isArchived(project))) {
        result.add(project);
      }
    }
    return result;
  }

  public boolean hasPermission(Entity user, Permission permission) {
    String userUUID = getUserUUID(user);
    String permissionUUID = getPermissionUUID(permission);
    return remoteApi.getPermissionCache().user(userUUID, true).withPermission(permissionUUID).canAccess();
  }

  /**
   * getProjectsInternal is used directly, so an empty result is an empty list, not null. Archived
   * projects are never counted as permitted here.
   */
  public boolean hasPermission(Entity user, Permission permission, Entity project) {
    return getProjectsInternal(getUserUUID(user), permission, false).contains(project);
  }

  /**
   * System users pass every role check without asking Hub.
   */
  public boolean hasRole(Entity user, String roleName) {
    if (((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).isSystem(user)) {
      return true;
    }
    String roleUUID = getRoleUUID(roleName);
    // A role name with no matching Role entity, or with no Hub id, yields false.
    if (roleUUID == null) {
      return false;
    }
    return remoteApi.getPermissionCache().user(getUserUUID(user), true).withRole(roleUUID).canAccess();
  }

  public Iterable<Entity> getUserGroups(Entity user) {
    return QueryOperations.concat(UserGroupRootImpl.getAllUsersGroupSequence(), AssociationSemantics.getToMany(user, "groups"));
  }

  protected String getPermissionUUID(Permission permission) {
    return uuidCache.getPermissionId(permission);
  }

  protected String getSpaceUuid(Entity project) {
    return ProjectRingSyncAdapter.get().getAssociatedHubId(project);
  }

  @Nullable
  protected String getUserUUID(@NotNull Entity user) {
    return UserRingSyncAdapter.get().getAssociatedHubIdOrFail(user);
  }

  @Nullable
  protected String getRoleUUID(String roleName) {
    // Takes the first Role with this name; null when there is none.
    Entity role = QueryOperations.getFirst(QueryOperations.query(null, "Role", new PropertyEqual("name", roleName)));
    if (EntityOperations.equals(role, null)) {
      return null;
    }
    return RoleRingSyncAdapter.get().getAssociatedHubId(role);
  }

  private String uncompatible() {
    return "Call to this method is not allowed if YouTrack is integrated with Hub.";
  }

  public Map<Permission, List<Entity>> getPermissionToProjectInMemory(Entity user, boolean withImporting) {
    throw new UnsupportedOperationException(uncompatible());
  }

  public Map<Permission, List<Entity>> getPermissionToProject(Entity user) {
    throw new UnsupportedOperationException(uncompatible());
  }

  /**
   * Keeps two unmodifiable lists of all projects: one with archived projects and one without. Each
   * volatile list is replaced whole when the cache is recalculated.
   */
  private class AllProjectsCache {
    private volatile List<Entity> all;
    private volatile List<Entity> allButArchived;
    /**
     * The stale flag is per thread, so only a checkValid on the thread that called invalidate
     * triggers a recalculation.
     */
    private ThreadLocal<Boolean> invalid = new ThreadLocal<Boolean>();

    public AllProjectsCache() {
      calculate();
    }

    private void calculate() {
      List<Entity> projects = Sequence.fromIterable(QueryOperations.queryGetAll("Project")).toListSequence();
      // Sorting happens once here, so both lists share the same order and callers get sorted lists
      // without sorting again.
      Collections.sort(projects, UserImpl.PROJECT_COMPARATOR);
      all = Collections.unmodifiableList(projects);

      List<Entity> withoutArchived = new ArrayList<Entity>();
      for (Entity project : projects) {
        if (!(Boolean) PrimitiveAssociationSemantics.get(project, "archived", Boolean.class, null)) {
          withoutArchived.add(project);
        }
      }

      allButArchived = Collections.unmodifiableList(withoutArchived);
    }

    List<Entity> getAllProjectsSorted(boolean includeArchived) {
      if (includeArchived)
        return all;
      else return allButArchived;
    }

    void invalidate() {
      invalid.set(Boolean.TRUE);
    }

    void checkValid() {
      // The flag is cleared before recalculating, so a failing calculate leaves the thread marked
      // valid.
      if (Boolean.TRUE.equals(invalid.get())) {
        invalid.remove();
        calculate();
      }
    }
  }
}
