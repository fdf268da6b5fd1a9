/*
 * Serves the admin REST endpoints for roles, which list every role, return one role and list a
 * role's permissions. Each method runs the root security check and then reads inside a transient
 * store session. It opens and commits that session itself only when no session is already current.
 * Path segments are turned into Role entities by the roleByName transformer, and a null result is
 * reported as not found. Results are copied into ArrayLists before the session ends, so no lazy
 * query is handed back to the caller.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

import jetbrains.charisma.rest.MustBeRootSecurityConstraint;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.runtime.RestResource;
import jetbrains.mps.webr.rpc.rest.runtime.Transformer;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.queries.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@Path("/admin/role")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
public class AdminRoleResource implements RestResource {
  // Lists every Role entity as a RoleRef.
  @GET
  @Path("")
  public List<RoleRef> get() {
    MustBeRootSecurityConstraint.check();

    // Records whether this call owns the session, so that abort and commit are left to an outer
    // caller when a session was already open.
    boolean ownTransientSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession $session = DnqUtils.beginTransientSession("get_0");
    try {
      // The GetAll query tree with a null first argument selects every Role entity, and each one
      // is wrapped as a RoleRef.
      return ListSequence.fromListWithValues(new ArrayList<RoleRef>(), Sequence.fromIterable(new TreeKeepingEntityIterable(null, "Role", new QueryTree.GetAll())).select(new ISelector<com.jetbrains.teamsys.database.Entity, RoleRef>() {
        public RoleRef select(com.jetbrains.teamsys.database.Entity it) {
          return new RoleRef(it);
        }
      }));
    } catch (Throwable $ex) {
      // Aborts only a session this method began; runtime exceptions are then rethrown unchanged
      // and checked ones are wrapped.
      if (ownTransientSession) {
        TransientStoreUtil.abort($ex, $session);
      }
      if ($ex instanceof RuntimeException) {
        throw (RuntimeException) $ex;
      }
      throw new RuntimeException($ex);
    } finally {
      if (ownTransientSession) {
        TransientStoreUtil.commit($session);
      }
    }
  }

  @GET
  @Path("/{role}/permission")
  public List<Permission> get_RolePermission(@Transformer("roleByName") @PathParam("role") final com.jetbrains.teamsys.database.Entity role) {
    MustBeRootSecurityConstraint.check();

    boolean ownTransientSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession $session = DnqUtils.beginTransientSession("get_RolePermission_0");
    try {
      // The roleByName transformer yields null for an unknown name, and this line turns that into
      // a not-found result.
      RestAdminUtil.assertNotFound(!(EntityOperations.equals(role, null)), Entity.ROLE.notFound());
      // The to-many link "permissions" is decorated with the static type Permission before each
      // entity is mapped.
      return ListSequence.fromListWithValues(new ArrayList<Permission>(), Sequence.fromIterable(new StaticTypedIterableDecorator("Permission", AssociationSemantics.getToMany(role, "permissions"))).select(new ISelector<com.jetbrains.teamsys.database.Entity, Permission>() {
        public Permission select(com.jetbrains.teamsys.database.Entity it) {
          return new Permission(it);
        }
      }));
    } catch (Throwable $ex) {
      if (ownTransientSession) {
        TransientStoreUtil.abort($ex, $session);
      }
      if ($ex instanceof RuntimeException) {
        throw (RuntimeException) $ex;
      }
      throw new RuntimeException($ex);
    } finally {
      if (ownTransientSession) {
        TransientStoreUtil.commit($session);
      }
    }
  }

  @GET
  @Path("/{role}")
  public Role get_Role(@Transformer("roleByName") @PathParam("role") final com.jetbrains.teamsys.database.Entity role) {
    MustBeRootSecurityConstraint.check();

    boolean ownTransientSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession $session = DnqUtils.beginTransientSession("get_Role_0");
    try {
      RestAdminUtil.assertNotFound(!(EntityOperations.equals(role, null)), Entity.ROLE.notFound());
      return new Role(role);
    } catch (Throwable $ex) {
      if (ownTransientSession) {
        TransientStoreUtil.abort($ex, $session);
      }
      if ($ex instanceof RuntimeException) {
        throw (RuntimeException) $ex;
      }
      throw new RuntimeException($ex);
    } finally {
      if (ownTransientSession) {
        TransientStoreUtil.commit($session);
      }
    }
  }
}
