/*
 * Serves two read endpoints for one user group: its details as a UserGroup and its roles as
 * UserRole objects. Both methods receive the group already resolved from the path segment by the
 * "groupByName" transformer, run the root check, then work inside a transient store session. A
 * session that was already current is reused and left for its owner to commit or abort, and only a
 * session begun here is committed or rolled back.
 */
package jetbrains.charisma.smartadmin.rest;

import jetbrains.exodus.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import jetbrains.charisma.rest.MustBeRootSecurityConstraint;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.runtime.RestResource;
import jetbrains.mps.webr.rpc.rest.runtime.Transformer;
import jetbrains.exodus.query.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Root-only reads of the single user group named in the path.
 */
@Path("/admin/group/{group}")
@Produces({MediaType.APPLICATION_XML + ";charset=UTF-8", MediaType.APPLICATION_JSON + ";charset=UTF-8"})
public class AdminGroupGroupResource implements RestResource {
  public AdminGroupGroupResource() {
  }

  // Returns the resolved group wrapped as a UserGroup, or 404 when the resolved group is null.
  @GET
  @Path("")
  public UserGroup get(@Transformer("groupByName") @PathParam("group") jetbrains.exodus.entitystore.Entity group) {
    MustBeRootSecurityConstraint.check();
    // Computed before beginTransientSession so that it reflects only a session the caller already
    // held.
    boolean ownSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession transientSession = DnqUtils.beginTransientSession("get_0");
    try {
      // The null test sits inside the try, so the not-found failure takes the same
      // abort-and-rethrow path as any other error.
      RestAdminUtil.assertNotFound(!(EntityOperations.equals(group, null)), Entity.GROUP.notFound());

      return new UserGroup(group);
    } catch (Throwable ex) {
      // Only a session begun here is rolled back, and checked exceptions are rewrapped as
      // RuntimeException while unchecked ones are rethrown unchanged.
      if (ownSession) {
        TransientStoreUtil.abort(ex, transientSession);
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      // A session the caller opened is not committed here and stays open for that caller.
      if (ownSession) {
        TransientStoreUtil.commit(transientSession);
      }
    }
  }

  // Returns the group's roles from its "groupRoles" association, each wrapped as a UserRole. A
  // group without roles gives an empty list; an unknown group gives 404.
  @GET
  @Path("/role")
  public List<UserRole> get_Role(@Transformer("groupByName") @PathParam("group") jetbrains.exodus.entitystore.Entity group) {
    MustBeRootSecurityConstraint.check();
    boolean ownSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession transientSession = DnqUtils.beginTransientSession("get_Role_0");
    try {
      RestAdminUtil.assertNotFound(!(EntityOperations.equals(group, null)), Entity.GROUP.notFound());
      // The "groupRoles" links are read as UserRole entities and copied into a new ArrayList while
      // the session is still open.
      return ListSequence.fromListWithValues(new ArrayList<UserRole>(), Sequence.<jetbrains.exodus.entitystore.Entity>fromIterable(new StaticTypedIterableDecorator("UserRole", AssociationSemantics.getToMany(group, "groupRoles"))).<UserRole>select(new ISelector<jetbrains.exodus.entitystore.Entity, UserRole>() {
        public UserRole select(jetbrains.exodus.entitystore.Entity it) {
          return new UserRole(it);
        }
      }));
    } catch (Throwable ex) {
      if (ownSession) {
        TransientStoreUtil.abort(ex, transientSession);
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (ownSession) {
        TransientStoreUtil.commit(transientSession);
      }
    }
  }
}
