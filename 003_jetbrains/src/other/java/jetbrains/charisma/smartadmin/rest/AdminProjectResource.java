/*
 * Serves the admin REST endpoints for projects, which list the caller's readable projects, return
 * one project, create one from query parameters and delete one. Each method runs its security
 * checks first and then does its data work inside a transient store session. The method opens and
 * closes that session itself only when none is already current on the thread, and otherwise joins
 * the session already in progress. Entities are turned into response objects (ProjectRef, Project)
 * while the session is still open. Creation and deletion build their HTTP responses only after the
 * session has been closed.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.PermissionImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.persistent.UserImpl;
import jetbrains.charisma.rest.MustBeRootSecurityConstraint;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.runtime.RestResource;
import jetbrains.mps.webr.rpc.rest.runtime.Transformer;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

@Path("/admin/project")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
public class AdminProjectResource implements RestResource {
  // Builds the list from the current user's projects that the READ_PROJECT permission admits,
  // mapping each entity to a ProjectRef.
  @GET
  @Path("")
  public List<ProjectRef> get() {
    MustBeRootSecurityConstraint.check();
    // The null second argument checks the permission without reference to any particular project.
    HasPermissionSecurityConstraint.check(PermissionImpl.READ_PROJECT, null);

    // Records whether this call owns the session, so that abort and commit are left to an outer
    // caller when a session was already open.
    boolean ownTransientSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession $session = DnqUtils.beginTransientSession("get_0");
    try {
      // The user entity is cast to its persistent class to reach getProjects, and the lazy
      // sequence is copied into an ArrayList while the session is still open.
      return ListSequence.fromListWithValues(new ArrayList<ProjectRef>(), Sequence.fromIterable(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getProjects(PermissionImpl.READ_PROJECT, CurrentUserResidence.getResident())).select(new ISelector<com.jetbrains.teamsys.database.Entity, ProjectRef>() {
        public ProjectRef select(com.jetbrains.teamsys.database.Entity it) {
          return new ProjectRef(it);
        }
      }));
    } catch (Throwable $ex) {
      // Aborts only a session this method began; a session opened by an outer caller is left for
      // that caller to handle.
      if (ownTransientSession) {
        TransientStoreUtil.abort($ex, $session);
      }
      // Rethrows runtime exceptions unchanged and wraps checked ones, because the method declares
      // no checked exceptions.
      if ($ex instanceof RuntimeException) {
        throw (RuntimeException) $ex;
      }
      throw new RuntimeException($ex);
    } finally {
      // The finally block also runs after an abort.
      if (ownTransientSession) {
        TransientStoreUtil.commit($session);
      }
    }
  }

  @GET
  @Path("/{project}")
  public Project get_Project(@Transformer("projectByIdNotStrict") @PathParam("project") final com.jetbrains.teamsys.database.Entity project) {
    MustBeRootSecurityConstraint.check();
    // The permission check receives the project before its null check below runs.
    HasPermissionSecurityConstraint.check(PermissionImpl.READ_PROJECT, project);

    boolean ownTransientSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession $session = DnqUtils.beginTransientSession("get_Project_0");
    try {
      // Sends a not-found result when the transformer yielded no project.
      RestAdminUtil.assertNotFound(!(EntityOperations.equals(project, null)), Entity.PROJECT.notFound());
      return new Project(project);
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

  @PUT
  @Path("/{projectId}")
  public Response put_ProjectId(@PathParam("projectId") final String projectId, @QueryParam("projectName") final String projectName, @QueryParam("startingNumber") final Integer startingNumber, @QueryParam("projectLeadLogin") final String projectLeadLogin, @QueryParam("description") final String description) {
    MustBeRootSecurityConstraint.check();
    HasPermissionSecurityConstraint.check(PermissionImpl.CREATE_PROJECT, null);

    // The checks run before any session opens and depend on this order: indexOf needs projectId to
    // be present, and longValue needs startingNumber to be non-null.
    RestAdminUtil.assertBadRequest(StringUtils.isNotEmpty(projectId), Entity.PARAMETER.required("projectId"));
    RestAdminUtil.assertBadRequest(projectId.indexOf("-") < 0, "Dash is not allowed in [projectId].");
    RestAdminUtil.assertBadRequest(StringUtils.isNotEmpty(projectName), Entity.PARAMETER.required("projectName"));
    RestAdminUtil.assertBadRequest(startingNumber != null, Entity.PARAMETER.required("startingNumber"));
    // Zero and negative values are refused, so the smallest accepted value is 1.
    RestAdminUtil.assertBadRequest((startingNumber.longValue()) > 0, "Next issue number should be a positive integer.");
    RestAdminUtil.assertBadRequest(StringUtils.isNotEmpty(projectLeadLogin), Entity.PARAMETER.required("projectLeadLogin"));

    boolean ownTransientSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession $session = DnqUtils.beginTransientSession("put_ProjectId_0");
    try {
      // The lead is looked up by login, and an unknown login gives a bad request rather than a
      // not-found.
      com.jetbrains.teamsys.database.Entity lead = UserImpl.findUser(projectLeadLogin);
      RestAdminUtil.assertBadRequest(!(EntityOperations.equals(lead, null)), Entity.USER.notFound(projectLeadLogin));
      // The current user is passed to the constructor alongside the name and id.
      com.jetbrains.teamsys.database.Entity project = ProjectImpl.constructor(projectName, projectId, CurrentUserResidence.getResident(), null);
      DirectedAssociationSemantics.setToOne(project, "leader", lead);
      // A missing description parameter arrives as null and is passed to set as null.
      PrimitiveAssociationSemantics.set(project, "description", description, String.class);
      ((ProjectImpl) DnqUtils.getPersistentClassInstance(project, "Project")).setNextIssueNumber((startingNumber.longValue()) - 1, project);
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

    // The URI is built after the session has committed; a URISyntaxException from a malformed
    // project URL is wrapped in a WebApplicationException.
    URI uri;
    try {
      uri = new URI(RestAdminUrls.getProjectUrl(projectId));
    } catch (URISyntaxException e) {
      throw new WebApplicationException(e);
    }
    // JAX-RS answers with 201 Created and puts the URI in the Location header.
    return Response.created(uri).build();
  }

  @DELETE
  @Path("/{project}")
  public Response delete_Project(@Transformer("projectByIdNotStrict") @PathParam("project") final com.jetbrains.teamsys.database.Entity project) {
    MustBeRootSecurityConstraint.check();
    // Unlike creation, the DELETE_PROJECT permission is checked against the specific project.
    HasPermissionSecurityConstraint.check(PermissionImpl.DELETE_PROJECT, project);

    boolean ownTransientSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession $session = DnqUtils.beginTransientSession("delete_Project_0");
    try {
      // The existence check runs inside the session, before deleteProject is called.
      RestAdminUtil.assertNotFound(!(EntityOperations.equals(project, null)), Entity.PROJECT.notFound());
      ProjectImpl.deleteProject(project);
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
    // Answers with 200 OK and no body once the session has finished.
    return Response.ok().build();
  }
}
