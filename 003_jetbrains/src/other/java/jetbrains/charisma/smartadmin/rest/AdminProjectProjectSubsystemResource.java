/*
 * Serves admin REST calls on the subsystems of one project: list them, fetch one by name, create
 * one with PUT, and delete one. Every handler first runs the root check and a project permission
 * check. It then begins a transient store session, but aborts or commits it only when no session
 * was current on entry; otherwise ending the session is left to its owner. Lookups by name filter
 * the project's "subsystems" link on the "name" property and take the first entity by element
 * order. Results leave as Subsystem objects built while the session is open.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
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

import jetbrains.charisma.persistent.PermissionImpl;
import jetbrains.charisma.persistent.ProjectSubsystemImpl;
import jetbrains.charisma.persistent.UserImpl;
import jetbrains.charisma.rest.MustBeRootSecurityConstraint;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.runtime.RestResource;
import jetbrains.mps.webr.rpc.rest.runtime.Transformer;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.SortOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.queries.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

/**
 * Holds no fields, so each request works only from its path and query values.
 */
@Path("/admin/project/{project}/subsystem")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
public class AdminProjectProjectSubsystemResource implements RestResource {
  public AdminProjectProjectSubsystemResource() {
  }

  // Lists every subsystem of the project, sorted by name, and needs READ_PROJECT. A subsystem
  // without a name sorts under the fallback string, so the comparator never gets a null. Each
  // entity is wrapped in a Subsystem, and the result is copied into a fresh ArrayList while the
  // session is still open.
  @GET
  @Path("")
  public List<Subsystem> get(@Transformer("projectByIdNotStrict") @PathParam("project") final com.jetbrains.teamsys.database.Entity project) {
    MustBeRootSecurityConstraint.check();
    HasPermissionSecurityConstraint.check(PermissionImpl.READ_PROJECT, project);
    // True only when no transient session was current on entry; only then does this method end the
    // session it begins.
    final boolean shouldCommit = DnqUtils.getCurrentTransientSession() == null;
    final TransientStoreSession session = DnqUtils.beginTransientSession("get_0");
    try {
      // A null project fails here with the PROJECT notFound error, before any link is read.
      RestAdminUtil.assertNotFound(!(EntityOperations.equals(project, null)), Entity.PROJECT.notFound());
      // With names "UI", an absent name and "Core", the sort keys are "UI", "<no subsystem>" and
      // "Core".
      return ListSequence.fromListWithValues(new ArrayList<Subsystem>(), Sequence.fromIterable(SortOperations.sort("ProjectSubsystem", "name", new StaticTypedIterableDecorator("ProjectSubsystem", AssociationSemantics.getToMany(project, "subsystems")), SortOperations.toComparator(new ISelector<com.jetbrains.teamsys.database.Entity, Comparable>() {
        public Comparable select(final com.jetbrains.teamsys.database.Entity it) {
          return (String) PrimitiveAssociationSemantics.get(it, "name", String.class, "<no subsystem>");
        }
      }), true)).select(new ISelector<com.jetbrains.teamsys.database.Entity, Subsystem>() {
        public Subsystem select(final com.jetbrains.teamsys.database.Entity it) {
          return new Subsystem(it);
        }
      }));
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

  // Finds the subsystem whose name equals subsystemName exactly. If several share that name, the
  // first after sorting by the internal element-order property is returned. If none is found, the
  // call fails with SUBSYSTEM notFound naming the requested value.
  @GET
  @Path("/{subsystemName}")
  public Subsystem get_SubsystemName(@Transformer("projectByIdNotStrict") @PathParam("project") final com.jetbrains.teamsys.database.Entity project, @PathParam("subsystemName") final String subsystemName) {
    MustBeRootSecurityConstraint.check();
    HasPermissionSecurityConstraint.check(PermissionImpl.READ_PROJECT, project);
    final boolean shouldCommit = DnqUtils.getCurrentTransientSession() == null;
    final TransientStoreSession session = DnqUtils.beginTransientSession("get_SubsystemName_0");
    try {
      RestAdminUtil.assertNotFound(!(EntityOperations.equals(project, null)), Entity.PROJECT.notFound());
      final com.jetbrains.teamsys.database.Entity subsystem = QueryOperations.getFirst(SortOperations.sort("ProjectSubsystem", "_int_element_order_Project_subsystems", new _FunctionTypes._return_P0_E0<TreeKeepingEntityIterable>() {
        public TreeKeepingEntityIterable invoke() {
          return new TreeKeepingEntityIterable(new StaticTypedIterableDecorator("ProjectSubsystem", AssociationSemantics.getToMany(project, "subsystems")), "ProjectSubsystem", new QueryTree.PropertyEqual("name", subsystemName));
        }
      }.invoke(), SortOperations.toComparator(new ISelector<com.jetbrains.teamsys.database.Entity, Comparable>() {
        public Comparable select(final com.jetbrains.teamsys.database.Entity it) {
          return (Integer) PrimitiveAssociationSemantics.get(it, "_int_element_order_Project_subsystems", Integer.class, null);
        }
      }), true));
      RestAdminUtil.assertNotFound(!(EntityOperations.equals(subsystem, null)), Entity.SUBSYSTEM.notFound(subsystemName));
      return new Subsystem(subsystem);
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

  // Creates a subsystem under the project and answers 201 Created with its URL; needs
  // UPDATE_PROJECT. isDefault is a primitive, so an absent param means false. An absent or empty
  // defaultAssignee leaves the assignee unset.
  @PUT
  @Path("/{subsystemName}")
  public Response put_SubsystemName(@Transformer("projectByIdNotStrict") @PathParam("project") final com.jetbrains.teamsys.database.Entity project, @PathParam("subsystemName") String subsystemName, @QueryParam("isDefault") boolean isDefault, @QueryParam("defaultAssignee") String defaultAssignee) {
    MustBeRootSecurityConstraint.check();
    HasPermissionSecurityConstraint.check(PermissionImpl.UPDATE_PROJECT, project);
    final boolean shouldCommit = DnqUtils.getCurrentTransientSession() == null;
    final TransientStoreSession session = DnqUtils.beginTransientSession("put_SubsystemName_0");
    try {
      RestAdminUtil.assertNotFound(!(EntityOperations.equals(project, null)), Entity.PROJECT.notFound());
      // Null and the empty string both fail here as a bad request for the required subsystem
      // parameter, before anything is created.
      RestAdminUtil.assertBadRequest(StringUtils.isNotEmpty(subsystemName), Entity.PARAMETER.required("subsystem"));
      // No existing subsystem is looked up first, so a second PUT with the same name adds another
      // one, and the by-name handlers then take the first by element order.
      final com.jetbrains.teamsys.database.Entity projectSubsystem = ProjectSubsystemImpl.constructor(subsystemName, null);
      // Adds the new entity to the project's aggregated "subsystems" link, with "project" as the
      // back link.
      AggregationAssociationSemantics.setManyToOne(project, "subsystems", "project", projectSubsystem);
      if (isDefault) {
        DirectedAssociationSemantics.setToOne(project, "defaultSubsystem", projectSubsystem);
      }
      // An unknown user fails after the subsystem is already linked; the throw reaches the catch
      // below, which aborts the session when this method owns it.
      if (StringUtils.isNotEmpty(defaultAssignee)) {
        com.jetbrains.teamsys.database.Entity result = UserImpl.findUser(defaultAssignee);
        RestAdminUtil.assertNotFound(!(EntityOperations.equals(result, null)), Entity.USER.notFound(defaultAssignee));
        DirectedAssociationSemantics.setToOne(projectSubsystem, "defaultAssignee", result);
      }
      try {
        // The Location URL is built from the project's shortName and the raw subsystemName. A name
        // that is not valid URI syntax becomes a WebApplicationException.
        URI newSubsystemURL = new URI(RestAdminUrls.getSubsystemUrl((String) PrimitiveAssociationSemantics.get(project, "shortName", String.class, null), subsystemName));
        return Response.created(newSubsystemURL).build();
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

  // Removes the subsystem found by the same name lookup as get_SubsystemName and answers 200 OK.
  // An unknown project or name fails as not found, and nothing is removed.
  @DELETE
  @Path("/{subsystemName}")
  public Response delete_SubsystemName(@Transformer("projectByIdNotStrict") @PathParam("project") final com.jetbrains.teamsys.database.Entity project, @PathParam("subsystemName") String subsystemName) {
    MustBeRootSecurityConstraint.check();
    HasPermissionSecurityConstraint.check(PermissionImpl.UPDATE_PROJECT, project);
    final boolean shouldCommit = DnqUtils.getCurrentTransientSession() == null;
    final TransientStoreSession session = DnqUtils.beginTransientSession("delete_SubsystemName_0");
    try {
      RestAdminUtil.assertNotFound(!(EntityOperations.equals(project, null)), Entity.PROJECT.notFound());
      final com.jetbrains.teamsys.database.Entity subsystem = QueryOperations.getFirst(SortOperations.sort("ProjectSubsystem", "_int_element_order_Project_subsystems", new _FunctionTypes._return_P0_E0<TreeKeepingEntityIterable>() {
        public TreeKeepingEntityIterable invoke() {
          return new TreeKeepingEntityIterable(new StaticTypedIterableDecorator("ProjectSubsystem", AssociationSemantics.getToMany(project, "subsystems")), "ProjectSubsystem", new QueryTree.PropertyEqual("name", subsystemName));
        }
      }.invoke(), SortOperations.toComparator(new ISelector<com.jetbrains.teamsys.database.Entity, Comparable>() {
        public Comparable select(final com.jetbrains.teamsys.database.Entity it) {
          return (Integer) PrimitiveAssociationSemantics.get(it, "_int_element_order_Project_subsystems", Integer.class, null);
        }
      }), true));
      RestAdminUtil.assertNotFound(!(EntityOperations.equals(subsystem, null)), Entity.SUBSYSTEM.notFound(subsystemName));
      EntityOperations.remove(subsystem);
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
