/*
 * Exposes role administration over REST: listing, reading, creating, renaming and deleting roles,
 * and listing, granting and revoking their permissions. Each handler calls the login check and
 * then a permission check for the matching role permission before it touches any entity. Roles are
 * found by name through getRole, and permissions by enum constant name through getPermission; both
 * hand the lookup result to ResponseUtil.assertExist. Every handler runs under the
 * TransactionalResourceFilter declared on the class, so its entity reads and writes all happen
 * inside that request handling.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.sun.jersey.spi.container.ResourceFilters;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.security.RoleImpl;
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.mps.webr.rpc.rest.runtime.TransactionalResourceFilter;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@Path("/admin/role")
@Produces({MediaType.APPLICATION_XML + ";charset=UTF-8", MediaType.APPLICATION_JSON + ";charset=UTF-8"})
@ResourceFilters(TransactionalResourceFilter.class)
public class AdminRoleResource implements Resource {
  @GET
  @Path("")
  public List<RoleRef> get() {
    IsLoggedInSecurityConstraint.check();
    RequirePermissionSecurityConstraint.check(jetbrains.charisma.persistence.security.Permission.READ_ROLE, null);
    List<RoleRef> result = new ArrayList<RoleRef>();
    // Maps every Role entity to a RoleRef summary, in whatever order queryGetAll yields; a store
    // with no roles gives an empty list.
    return ListSequence.fromListWithValues(result, Sequence.fromIterable(((Iterable<Entity>) QueryOperations.queryGetAll("Role"))).select(new ISelector<Entity, RoleRef>() {
      public RoleRef select(Entity r) {
        return new RoleRef(r);
      }
    }));
  }

  @GET
  @Path("/{role}")
  public Role get_Role(@PathParam("role") String paramName) {
    IsLoggedInSecurityConstraint.check();
    RequirePermissionSecurityConstraint.check(jetbrains.charisma.persistence.security.Permission.READ_ROLE, null);
    // getRole is called with shouldExist true, so the lookup result passes through assertExist
    // before the Role wrapper is built from it.
    return new Role(getRole(paramName, true));
  }

  @PUT
  @Path("/{role}")
  public Response put_Role(@PathParam("role") String paramName, @QueryParam("description") String description) {
    IsLoggedInSecurityConstraint.check();
    RequirePermissionSecurityConstraint.check(jetbrains.charisma.persistence.security.Permission.CREATE_ROLE, null);
    // The returned entity is discarded; the call is made only for its assertExist check with
    // shouldExist false on the requested name, and it runs before RoleImpl.constructor creates the
    // entity.
    getRole(paramName, false);
    Entity r = RoleImpl.constructor(paramName);
    // The description is stored as a blob exactly as given, which is null when the query parameter
    // is absent.
    PrimitiveAssociationSemantics.setBlob(r, "description", description);
    // The created response carries the URL built from the new role's name.
    return ResponseUtil.created(RestAdminUrls.getRoleUrl(paramName));
  }

  @POST
  @Path("/{role}")
  public Response post_Role(@PathParam("role") String paramName, @QueryParam("newName") String newName, @QueryParam("description") String description) {
    IsLoggedInSecurityConstraint.check();
    RequirePermissionSecurityConstraint.check(jetbrains.charisma.persistence.security.Permission.UPDATE_ROLE, null);
    Entity r = getRole(paramName, true);
    // A missing description leaves the stored one unchanged, unlike put_Role, which always writes
    // it.
    if (description != null) {
      PrimitiveAssociationSemantics.setBlob(r, "description", description);
    }
    // Reads the current name, using the given default if the property is unset, so it can be
    // compared with newName and reported in the response.
    String oldName = (String) PrimitiveAssociationSemantics.get(r, "name", String.class, "<no role>");
    // Renames only for a non-empty newName that differs from the current name. For example,
    // newName "Dev" on role "Dev" skips both the rename and the name check, so resending the
    // unchanged name does not fail.
    if (newName != null && newName.length() > 0 && objectsNotEqual(newName, oldName)) {
      // The target name is checked with shouldExist false before the rename is written.
      getRole(newName, false);
      PrimitiveAssociationSemantics.set(r, "name", newName, String.class);
    }
    // The URL is built from the name in the path, not from newName. Both the old name and the
    // requested newName, which may be null, go to ResponseUtil.updated.
    return ResponseUtil.updated(RestAdminUrls.getRoleUrl(paramName), oldName, newName);
  }

  @DELETE
  @Path("/{role}")
  public Response delete_Role(@PathParam("role") String paramName) {
    IsLoggedInSecurityConstraint.check();
    RequirePermissionSecurityConstraint.check(jetbrains.charisma.persistence.security.Permission.DELETE_ROLE, null);
    // The looked-up role entity itself is handed to ResponseUtil.deleted.
    return ResponseUtil.deleted(getRole(paramName, true));
  }

  @GET
  @Path("/{role}/permission")
  public List<Permission> get_RolePermission(@PathParam("role") String paramName) {
    IsLoggedInSecurityConstraint.check();
    RequirePermissionSecurityConstraint.check(jetbrains.charisma.persistence.security.Permission.READ_ROLE, null);
    List<Permission> result = new ArrayList<Permission>();
    // Walks the role's permissions association and wraps each entry as a Permission; a role with
    // none yields an empty list.
    return ListSequence.fromListWithValues(result, Sequence.fromIterable(((Iterable<Entity>) AssociationSemantics.getToMany(getRole(paramName, true), "permissions"))).select(new ISelector<Entity, Permission>() {
      public Permission select(Entity p) {
        return new Permission(p);
      }
    }));
  }

  @POST
  @Path("/{role}/permission/{permission}")
  public Response post_RolePermissionPermission(@PathParam("role") String paramName, @PathParam("permission") String permission) {
    IsLoggedInSecurityConstraint.check();
    RequirePermissionSecurityConstraint.check(jetbrains.charisma.persistence.security.Permission.UPDATE_ROLE, null);
    Entity r = getRole(paramName, true);
    Entity p = getPermission(permission);
    ((RoleImpl) DnqUtils.getPersistentClassInstance(r, "Role")).addPermission(RoleImpl.fromDeprecated(p), r);
    return Response.ok().build();
  }

  @DELETE
  @Path("/{role}/permission/{permission}")
  public Response delete_RolePermissionPermission(@PathParam("role") String paramName, @PathParam("permission") String permission) {
    IsLoggedInSecurityConstraint.check();
    RequirePermissionSecurityConstraint.check(jetbrains.charisma.persistence.security.Permission.UPDATE_ROLE, null);
    Entity r = getRole(paramName, true);
    Entity p = getPermission(permission);
    ((RoleImpl) DnqUtils.getPersistentClassInstance(r, "Role")).removePermission(RoleImpl.fromDeprecated(p), r);
    return Response.ok().build();
  }

  private Entity getRole(String paramName, boolean shouldExist) {
    // Takes the first Role whose name equals paramName, or null when none matches. Either result
    // goes to assertExist together with shouldExist.
    Entity role = QueryOperations.getFirst(QueryOperations.query(null, "Role", new PropertyEqual("name", paramName)));
    ResponseUtil.assertExist("Role", role, paramName, shouldExist);
    return role;
  }

  private Entity getPermission(String permissionName) {
    // Permissions are matched on the enum constant name property, so the path segment must be that
    // constant's name. Here the permission is always required to exist.
    Entity p = QueryOperations.getFirst(QueryOperations.query(null, "Permission", new PropertyEqual("__ENUM_CONST_NAME__", permissionName)));
    ResponseUtil.assertExist("Permission", p, permissionName, true);
    return p;
  }

  private static boolean objectsNotEqual(Object a, Object b) {
    // Null-tolerant inequality: two nulls count as equal, and null against a non-null value counts
    // as different.
    return (a == null ? b != null : !a.equals(b));
  }
}
