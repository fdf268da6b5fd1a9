/*
 * Serves admin REST calls on one project's versions: list them, fetch one by name, create one with
 * PUT, partly update one with POST, and delete one. Each handler checks root access and a project
 * permission. It then works in a transient store session, which it aborts or commits only when
 * none was current on entry. Single versions are found through
 * RestAdminUtil.getVersionByProjectAndId with the name from the path, and a null result becomes
 * the VERSION notFound error. PUT and POST answer 409 Conflict, with the alreadyExists message as
 * the entity tag, rather than reuse a taken name.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.net.URI;
import java.net.URISyntaxException;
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
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import jetbrains.charisma.persistent.PermissionImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.persistent.VersionImpl;
import jetbrains.charisma.rest.MustBeRootSecurityConstraint;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.runtime.RestResource;
import jetbrains.mps.webr.rpc.rest.runtime.Transformer;
import jetbrains.teamsys.dnq.runtime.queries.SortOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@Path("/admin/project/{project}/version")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
public class AdminProjectProjectVersionResource implements RestResource {
  public AdminProjectProjectVersionResource() {
  }

  // Lists versions as VersionRef objects, each built with the project as well. showReleased is a
  // primitive, so an absent param means false. In that case only the result of the project's
  // unreleased-version query is returned, in the order that query yields.
  @GET
  @Path("")
  public List<VersionRef> get(@Transformer("projectByIdNotStrict") @PathParam("project") final com.jetbrains.teamsys.database.Entity project, @QueryParam("showReleased") final boolean showReleased) {
    MustBeRootSecurityConstraint.check();
    HasPermissionSecurityConstraint.check(PermissionImpl.READ_PROJECT, project);
    final boolean shouldCommit = DnqUtils.getCurrentTransientSession() == null;
    final TransientStoreSession session = DnqUtils.beginTransientSession("get_0");
    try {
      RestAdminUtil.assertNotFound(!(EntityOperations.equals(project, null)), Entity.PROJECT.notFound());
      // When showReleased is true, every version is returned, ordered by the internal
      // element-order property of the project's "versions" link.
      Iterable<com.jetbrains.teamsys.database.Entity> projectVersions = (showReleased ? SortOperations.sort("Version", "_int_element_order_Project_versions", new StaticTypedIterableDecorator("Version", AssociationSemantics.getToMany(project, "versions")), SortOperations.toComparator(new ISelector<com.jetbrains.teamsys.database.Entity, Comparable>() {
        public Comparable select(final com.jetbrains.teamsys.database.Entity it) {
          return (Integer) PrimitiveAssociationSemantics.get(it, "_int_element_order_Project_versions", Integer.class, null);
        }
      }), true) : ((ProjectImpl) DnqUtils.getPersistentClassInstance(project, "Project")).getUnreleasedVersionsNatural(project));
      // The mapped sequence is copied into a new ArrayList while the session is open, so the
      // caller receives a materialized list.
      return ListSequence.fromListWithValues(new ArrayList<VersionRef>(), Sequence.fromIterable(projectVersions).select(new ISelector<com.jetbrains.teamsys.database.Entity, VersionRef>() {
        public VersionRef select(final com.jetbrains.teamsys.database.Entity it) {
          return new VersionRef(it, project);
        }
      }));
    } catch (Throwable t) {
      // The same error path as every handler here: an owned session is aborted, runtime exceptions
      // pass through unchanged, and checked ones are wrapped in a RuntimeException.
      if (shouldCommit) {
        TransientStoreUtil.abort(t, session);
      }
      if (t instanceof RuntimeException) {
        throw (RuntimeException) t;
      }
      throw new RuntimeException(t);
    } finally {
      if (shouldCommit) {
        TransientStoreUtil.commit(session);
      }
    }
  }

  // Returns the full Version for the name in the path, and READ_PROJECT is enough. An unknown
  // project or version fails as not found.
  @GET
  @Path("/{versionName}")
  public Version get_VersionName(@Transformer("projectByIdNotStrict") @PathParam("project") final com.jetbrains.teamsys.database.Entity project, @PathParam("versionName") final String versionName) {
    MustBeRootSecurityConstraint.check();
    HasPermissionSecurityConstraint.check(PermissionImpl.READ_PROJECT, project);
    final boolean shouldCommit = DnqUtils.getCurrentTransientSession() == null;
    final TransientStoreSession session = DnqUtils.beginTransientSession("get_VersionName_0");
    try {
      RestAdminUtil.assertNotFound(!(EntityOperations.equals(project, null)), Entity.PROJECT.notFound());
      com.jetbrains.teamsys.database.Entity version = RestAdminUtil.getVersionByProjectAndId(project, versionName);
      RestAdminUtil.assertNotFound(!(EntityOperations.equals(version, null)), Entity.VERSION.notFound(versionName));
      return new Version(version);
    } catch (Throwable t) {
      if (shouldCommit) {
        TransientStoreUtil.abort(t, session);
      }
      if (t instanceof RuntimeException) {
        throw (RuntimeException) t;
      }
      throw new RuntimeException(t);
    } finally {
      if (shouldCommit) {
        TransientStoreUtil.commit(session);
      }
    }
  }

  // Creates a version and answers 201 Created with its URL; needs UPDATE_PROJECT. isReleased and
  // isArchived are primitives, so an absent param stores false. A missing description is passed to
  // the constructor as null.
  @PUT
  @Path("/{versionName}")
  public Response put_VersionName(@Transformer("projectByIdNotStrict") @PathParam("project") final com.jetbrains.teamsys.database.Entity project, @PathParam("versionName") String versionName, @QueryParam("description") String description, @QueryParam("releaseDate") Long releaseDate, @QueryParam("isReleased") boolean isReleased, @QueryParam("isArchived") boolean isArchived) {
    MustBeRootSecurityConstraint.check();
    HasPermissionSecurityConstraint.check(PermissionImpl.UPDATE_PROJECT, project);
    final boolean shouldCommit = DnqUtils.getCurrentTransientSession() == null;
    final TransientStoreSession session = DnqUtils.beginTransientSession("put_VersionName_0");
    try {
      RestAdminUtil.assertNotFound(!(EntityOperations.equals(project, null)), Entity.PROJECT.notFound());
      // When a version is already found under this name in the project, the answer is 409 and
      // nothing is created. releaseDate is null when the param is absent.
      if (!(EntityOperations.equals(RestAdminUtil.getVersionByProjectAndId(project, versionName), null))) {
        return Response.status(Response.Status.CONFLICT).tag(Entity.VERSION.alreadyExists(versionName)).build();
      }
      // The constructor receives the project, which ties the version to it. The two flags are set
      // right after because the constructor takes neither of them.
      com.jetbrains.teamsys.database.Entity version = VersionImpl.constructor(versionName, description, releaseDate, project, null);
      PrimitiveAssociationSemantics.set(version, "released", isReleased, Boolean.class);
      PrimitiveAssociationSemantics.set(version, "archived", isArchived, Boolean.class);
      try {
        // Location is built from the project's shortName and the raw versionName. Bad URI syntax
        // becomes a WebApplicationException, which the outer catch rethrows unchanged.
        URI newVersionURL = new URI(RestAdminUrls.getProjectVersionUrl((String) PrimitiveAssociationSemantics.get(project, "shortName", String.class, null), versionName));
        return Response.created(newVersionURL).build();
      } catch (URISyntaxException e) {
        throw new WebApplicationException(e);
      }
    } catch (Throwable t) {
      if (shouldCommit) {
        TransientStoreUtil.abort(t, session);
      }
      if (t instanceof RuntimeException) {
        throw (RuntimeException) t;
      }
      throw new RuntimeException(t);
    } finally {
      if (shouldCommit) {
        TransientStoreUtil.commit(session);
      }
    }
  }

  // Partly updates a version and answers 200 OK. Any absent query param leaves its field alone,
  // which is why the flags here are Boolean rather than boolean as in PUT. A POST with only
  // isReleased=true changes that one flag and nothing else.
  @POST
  @Path("/{versionName}")
  public Response post_VersionName(@Transformer("projectByIdNotStrict") @PathParam("project") final com.jetbrains.teamsys.database.Entity project, @PathParam("versionName") String versionName, @QueryParam("newName") String newName, @QueryParam("description") String description, @QueryParam("releaseDate") Long releaseDate, @QueryParam("isReleased") Boolean isReleased, @QueryParam("isArchived") Boolean isArchived) {
    MustBeRootSecurityConstraint.check();
    HasPermissionSecurityConstraint.check(PermissionImpl.UPDATE_PROJECT, project);
    final boolean shouldCommit = DnqUtils.getCurrentTransientSession() == null;
    final TransientStoreSession session = DnqUtils.beginTransientSession("post_VersionName_0");
    try {
      RestAdminUtil.assertNotFound(!(EntityOperations.equals(project, null)), Entity.PROJECT.notFound());
      com.jetbrains.teamsys.database.Entity version = RestAdminUtil.getVersionByProjectAndId(project, versionName);
      RestAdminUtil.assertNotFound(!(EntityOperations.equals(version, null)), Entity.VERSION.notFound(versionName));
      // When any version is found under newName in this project, the answer is 409 with the
      // alreadyExists message carried in the entity tag. No field is changed in that case.
      if (newName != null && !(EntityOperations.equals(RestAdminUtil.getVersionByProjectAndId(project, newName), null))) {
        return Response.status(Response.Status.CONFLICT).tag(Entity.VERSION.alreadyExists(newName)).build();
      }
      if (description != null) {
        // Here the description is written as a blob property, whereas PUT hands it to the
        // constructor.
        PrimitiveAssociationSemantics.setBlob(version, "description", description);
      }
      if (isReleased != null) {
        PrimitiveAssociationSemantics.set(version, "released", isReleased, Boolean.class);
      }
      if (isArchived != null) {
        PrimitiveAssociationSemantics.set(version, "archived", isArchived, Boolean.class);
      }
      // releaseDate is the raw Long query value. Only a present value is written, so the stored
      // date stays when the param is absent.
      if (DateTimeOperations.isNotNull(releaseDate)) {
        PrimitiveAssociationSemantics.set(version, "releaseDate", releaseDate);
      }
      if (newName != null) {
        // The name is changed only when nothing was found under newName, as checked above.
        PrimitiveAssociationSemantics.set(version, "name", newName, String.class);
      }
      return Response.ok().build();
    } catch (Throwable t) {
      if (shouldCommit) {
        TransientStoreUtil.abort(t, session);
      }
      if (t instanceof RuntimeException) {
        throw (RuntimeException) t;
      }
      throw new RuntimeException(t);
    } finally {
      if (shouldCommit) {
        TransientStoreUtil.commit(session);
      }
    }
  }

  // Removes the version found by name and answers 200 OK; needs UPDATE_PROJECT. An unknown project
  // or version fails as not found before anything is removed.
  @DELETE
  @Path("/{versionName}")
  public Response delete_VersionName(@Transformer("projectByIdNotStrict") @PathParam("project") final com.jetbrains.teamsys.database.Entity project, @PathParam("versionName") String versionName) {
    MustBeRootSecurityConstraint.check();
    HasPermissionSecurityConstraint.check(PermissionImpl.UPDATE_PROJECT, project);
    final boolean shouldCommit = DnqUtils.getCurrentTransientSession() == null;
    final TransientStoreSession session = DnqUtils.beginTransientSession("delete_VersionName_0");
    try {
      RestAdminUtil.assertNotFound(!(EntityOperations.equals(project, null)), Entity.PROJECT.notFound());
      com.jetbrains.teamsys.database.Entity version = RestAdminUtil.getVersionByProjectAndId(project, versionName);
      RestAdminUtil.assertNotFound(!(EntityOperations.equals(version, null)), Entity.VERSION.notFound(versionName));
      EntityOperations.remove(version);
      return Response.ok().build();
    } catch (Throwable t) {
      if (shouldCommit) {
        TransientStoreUtil.abort(t, session);
      }
      if (t instanceof RuntimeException) {
        throw (RuntimeException) t;
      }
      throw new RuntimeException(t);
    } finally {
      if (shouldCommit) {
        TransientStoreUtil.commit(session);
      }
    }
  }
}
