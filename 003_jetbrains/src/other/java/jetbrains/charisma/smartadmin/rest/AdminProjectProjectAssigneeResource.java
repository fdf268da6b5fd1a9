/*
 * Answers three admin-only GET endpoints that describe who can be assigned issues in a project.
 * One returns a combined AssigneeList, one returns the groups linked through assigneeGroups, and
 * one returns the users linked through manualAssignees. The project path value is resolved by the
 * projectByIdNotStrict transformer, and every method turns a null project into a not-found error.
 * Each method runs inside a transient store session that it opens or joins, and only the opening
 * call aborts or commits it.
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
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@Path("/admin/project/{project}/assignee")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
public class AdminProjectProjectAssigneeResource implements RestResource {
  // Builds the full assignee view for the project from the resolved entity.
  @GET
  @javax.ws.rs.Path("")
  public AssigneeList get(@Transformer(value = "projectByIdNotStrict") @PathParam("project") com.jetbrains.teamsys.database.Entity project) {
    MustBeRootSecurityConstraint.check();
    // only the call that opened the session commits or aborts it
    boolean ownsSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession session = DnqUtils.beginTransientSession("get_0");
    try {
      // The null check runs inside the try, so the not-found error aborts an owned session rather
      // than committing it.
      RestAdminUtil.assertNotFound(!(EntityOperations.equals(project, null)), Entity.PROJECT.notFound());
      return new AssigneeList(project);
    } catch (Throwable ex) {
      if (ownsSession) {
        TransientStoreUtil.abort(ex, session);
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (ownsSession) {
        TransientStoreUtil.commit(session);
      }
    }
  }

  // Lists the groups linked to the project through assigneeGroups, each as a UserGroupRef.
  @GET
  @javax.ws.rs.Path("/group")
  public List<UserGroupRef> get_Group(@Transformer(value = "projectByIdNotStrict") @PathParam("project") com.jetbrains.teamsys.database.Entity project) {
    MustBeRootSecurityConstraint.check();
    boolean ownsSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession session = DnqUtils.beginTransientSession("get_Group_0");
    try {
      RestAdminUtil.assertNotFound(!(EntityOperations.equals(project, null)), Entity.PROJECT.notFound());
      // The decorator types the raw to-many links as UserGroup entities, and each one is wrapped
      // before the list is returned inside the open session.
      return ListSequence.fromListWithValues(new ArrayList<UserGroupRef>(), Sequence.fromIterable((new StaticTypedIterableDecorator("UserGroup", AssociationSemantics.getToMany(project, "assigneeGroups"))))
        .select(new ISelector<com.jetbrains.teamsys.database.Entity, UserGroupRef>() {
          public UserGroupRef select(com.jetbrains.teamsys.database.Entity it) {
            return new UserGroupRef(it);
          }
        }));
    } catch (Throwable ex) {
      // Abort is skipped for a joined session, which leaves rollback to the caller that opened it.
      if (ownsSession) {
        TransientStoreUtil.abort(ex, session);
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (ownsSession) {
        TransientStoreUtil.commit(session);
      }
    }
  }

  // Lists the users added to the project by hand through manualAssignees, each as a UserRef, in
  // the order the association yields them.
  @GET
  @javax.ws.rs.Path("/individual")
  public List<UserRef> get_Individual(@Transformer(value = "projectByIdNotStrict") @PathParam("project") com.jetbrains.teamsys.database.Entity project) {
    MustBeRootSecurityConstraint.check();
    boolean ownsSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession session = DnqUtils.beginTransientSession("get_Individual_0");
    try {
      RestAdminUtil.assertNotFound(!(EntityOperations.equals(project, null)), Entity.PROJECT.notFound());
      // Works the same way as the group listing, but reads the manualAssignees link and types it
      // as User.
      return ListSequence.fromListWithValues(new ArrayList<UserRef>(), Sequence.fromIterable((new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany(project, "manualAssignees"))))
        .select(new ISelector<com.jetbrains.teamsys.database.Entity, UserRef>() {
          public UserRef select(com.jetbrains.teamsys.database.Entity it) {
            return new UserRef(it);
          }
        }));
    } catch (Throwable ex) {
      if (ownsSession) {
        TransientStoreUtil.abort(ex, session);
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (ownsSession) {
        // Commits only when this call opened the session.
        TransientStoreUtil.commit(session);
      }
    }
  }
}
