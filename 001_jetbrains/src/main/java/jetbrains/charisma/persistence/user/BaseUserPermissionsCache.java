/*
 * Answers which user groups and which project custom fields a user may read or write. It first
 * looks in a precomputed BaseUserPermissionsCacheData snapshot and, when that snapshot has no
 * entry for the user, queries the entity store directly. Subclasses fill the snapshot in
 * recalculate and supply getProjectsForPermission, which the query path relies on. A per-thread
 * flag marks the snapshot stale, and checkValid clears the flag and recalculates. Each public
 * getter looks up the user's BasePermissionsData and falls back to the doGet query methods when it
 * is null.
 */
package jetbrains.charisma.persistence.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.List;

import jetbrains.charisma.persistence.customfields.BundleImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistence.security.UserGroupRootImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.GenericSort;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.LinksEqualDecorator;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.Nullable;

public abstract class BaseUserPermissionsCache {
  /**
   * Static but per-thread, so the constructor and invalidate mark only the calling thread;
   * checkValid on any other thread sees no flag and keeps the current data.
   */
  protected static final ThreadLocal<Boolean> INVALID = new ThreadLocal<Boolean>();

  /**
   * Volatile, so a reference assigned on one thread is seen by readers on others; it stays null
   * until assigned.
   */
  protected volatile BaseUserPermissionsCacheData data;

  public BaseUserPermissionsCache() {
    super();
    INVALID.set(true);
  }

  @Nullable
  public BaseUserPermissionsCacheData getData() {
    return data;
  }

  public void invalidate() {
    INVALID.set(true);
  }

  protected abstract void recalculate();

  @Nullable
  protected BasePermissionsData getPermissionData(Entity user) {
    BaseUserPermissionsCacheData data = getData();
    // Null when no snapshot exists or the user's key (-1 for a null user) has no entry, which
    // sends callers to the query fallback.
    return (data == null ? null : data.userPermissions.get(data.getUserKey(user)));
  }

  public Iterable<Entity> getUserGroups(Entity user) {
    BasePermissionsData permissionData = getPermissionData(user);
    // Without cached data the result is the all-users group followed by the groups linked to the
    // user.
    return (permissionData == null ? QueryOperations.concat(UserGroupRootImpl.getAllUsersGroupSequence(), AssociationSemantics.<Entity>getToMany(user, "groups")) : permissionData.getGroups());
  }

  protected abstract List<Entity> getProjectsForPermission(Entity user, String permissionName);

  /**
   * Unions, over each permission name, the custom fields whose prototype carries that read or
   * write permission and whose project is one getProjectsForPermission returns for the user.
   * Example: permission A granted in P1 and P2 and permission B in P3 gives three per-project
   * queries joined by union.
   */
  protected Iterable<Entity> doGetPermittedProjectCustomFields(final Entity user, final boolean sorted, final boolean read, Iterable<String> permissions) {
    Iterable<Entity> res = null;

    for (String permissionName : Sequence.fromIterable(permissions)) {
      Iterable<Entity> pcfs; // ProjectCustomField query
      // get project custom fields with having permission on it's prototype
      if (read) {
        pcfs = QueryOperations.query(null, "ProjectCustomField", new LinksEqualDecorator("prototype", new PropertyEqual("readPermissionName", permissionName), "CustomFieldPrototype"));
      } else {
        pcfs = QueryOperations.query(null, "ProjectCustomField", new LinksEqualDecorator("prototype", new PropertyEqual("writePermissionName", permissionName), "CustomFieldPrototype"));
      }
      // get project for which user has permission
      for (Entity project : getProjectsForPermission(user, permissionName)) {
        // get project custom fields for the project
        Iterable<Entity> projectCustomFields = QueryOperations.query(pcfs, "ProjectCustomField", new LinkEqual("project", project));
        // The first match seeds the result, so no union with an empty start is built; res stays
        // null when no project matched any permission.
        if (res == null) {
          res = projectCustomFields;
        } else {
          res = QueryOperations.union(res, projectCustomFields);
        }
      }
    }

    if (res == null) {
      // A typed empty result rather than null, so callers can keep chaining queries.
      return QueryOperations.empty("ProjectCustomField");
    }
    // Sorting orders fields by each field's ordinal from ProjectCustomFieldImpl.
    return (sorted ? QueryOperations.query(res, "ProjectCustomField", new GenericSort(null, SortOperations.<Entity, Comparable>toComparator(new ISelector<Entity, Comparable>() {
      public Comparable select(Entity it) {
        return ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(it, "ProjectCustomField")).getOrdinal(it);
      }
    }), true)) : res);
  }

  protected Iterable<Entity> doGetPermittedProjectCustomFields(final Entity user, final Entity bundle, final boolean sorted, final boolean read) {
    return QueryOperations.intersect(doGetPermittedProjectCustomFields(user, sorted, read), ((BundleImpl) DnqUtils.getPersistentClassInstance(bundle, "Bundle")).getUsagesInProjectFields(bundle));
  }

  protected Iterable<Entity> doGetPermittedProjectCustomFields(final Entity user, boolean sorted, final boolean read) {
    // Takes every prototype used by any project custom field, maps it to its read or write
    // permission name and removes duplicates, so each permission is queried once.
    Iterable<Entity> prototypes = QueryOperations.selectDistinct(QueryOperations.queryGetAll("ProjectCustomField"), "prototype");
    Iterable<String> permissions;
    if (read) {
      permissions = Sequence.fromIterable(prototypes).select(new ISelector<Entity, String>() {
        public String select(Entity it) {
          return (String) PrimitiveAssociationSemantics.get(it, "readPermissionName", String.class, null);
        }
      }).distinct();
    } else {
      permissions = Sequence.fromIterable(prototypes).select(new ISelector<Entity, String>() {
        public String select(Entity it) {
          return (String) PrimitiveAssociationSemantics.get(it, "writePermissionName", String.class, null);
        }
      }).distinct();
    }
    return doGetPermittedProjectCustomFields(user, sorted, read, permissions);
  }

  public void checkValid() {
    if (Boolean.TRUE.equals(INVALID.get())) {
      // The flag is removed before recalculating, so a recalculate that throws is not retried by
      // the next checkValid on this thread.
      INVALID.remove();
      recalculate();
    }
  }

  public Iterable<Entity> getPermittedProjectCustomFields(Entity user, boolean sorted, boolean read) {
    BasePermissionsData permissionData = getPermissionData(user);
    if (permissionData == null) {
      return doGetPermittedProjectCustomFields(user, sorted, read);
    }
    // With cached data the snapshot's precomputed read or write set is returned, and sorted is not
    // applied.
    return (read ? permissionData.getReadPermittedCustomFields() : permissionData.getWritePermittedCustomFields());
  }

  public Iterable<Entity> getPermittedProjectCustomFields(Entity user, Entity bundle, boolean sorted, boolean read) {
    BasePermissionsData permissionData = getPermissionData(user);
    if (permissionData == null) {
      return doGetPermittedProjectCustomFields(user, bundle, sorted, read);
    }
    return (read ? permissionData.getBundleReadPermittedCustomFields(bundle) : permissionData.getBundleWritePermittedCustomFields(bundle));
  }

  public Iterable<Entity> getPermittedProjectCustomFields(Entity user, boolean sorted, boolean read, Entity prototype) {
    BasePermissionsData permissionData = getPermissionData(user);
    if (permissionData == null) {
      // Queries only this prototype's own permission name, then keeps only fields of this
      // prototype, because other prototypes may share the same permission name.
      return QueryOperations.query(doGetPermittedProjectCustomFields(user, sorted, read, Sequence.singleton(read ? (String) PrimitiveAssociationSemantics.get(prototype, "readPermissionName", String.class, null) : (String) PrimitiveAssociationSemantics.get(prototype, "writePermissionName", String.class, null))), "ProjectCustomField", new LinkEqual("prototype", prototype));
    }
    return (read ? permissionData.getReadPermittedCustomFields(prototype) : permissionData.getWritePermittedCustomFields(prototype));
  }
}
