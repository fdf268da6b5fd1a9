/*
 * Exposes REST operations for administrators at /admin/customfield/field over CustomFieldPrototype
 * entities. The operations list all prototypes, read one by name, create one, change its privacy,
 * default visibility or name, and remove it. Every handler first runs the
 * MustBeRootSecurityConstraint check. It then joins the current transient store session or opens
 * its own, and works on entities through DNQ queries and association setters inside a try block.
 * The create, update and delete handlers pass names from the path or query through
 * RestAdminUrls.decode before lookup, while the single-read handler matches the path value as
 * received.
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
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistent.PermissionImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.charisma.plugins.CustomFieldTypeManager;
import jetbrains.charisma.rest.MustBeRootSecurityConstraint;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.runtime.RestResource;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Responses are UTF-8 XML or JSON. The class keeps no fields, so each request works only on store
 * state reached through its own session.
 */
@Path("/admin/customfield/field")
@Produces({MediaType.APPLICATION_XML + ";charset=UTF-8", MediaType.APPLICATION_JSON + ";charset=UTF-8"})
public class AdminCustomfieldFieldResource implements RestResource {
  public AdminCustomfieldFieldResource() {
  }

  // Wraps every CustomFieldPrototype entity in a CustomFieldPrototypeRef. The whole query result
  // is copied into an ArrayList inside the try, so each entity is read while the session is still
  // open rather than after the commit in finally.
  @GET
  @Path("")
  public List<CustomFieldPrototypeRef> get() {
    MustBeRootSecurityConstraint.check();
    // ownSession is true only when no transient session is current; then this method owns the
    // session it begins and alone aborts or commits it, while a caller's session is left for that
    // caller to finish.
    boolean ownSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession transientSession = DnqUtils.beginTransientSession("get_0");
    try {
      return ListSequence.fromListWithValues(new ArrayList<CustomFieldPrototypeRef>(), Sequence.<com.jetbrains.teamsys.database.Entity>fromIterable(new TreeKeepingEntityIterable(null, "CustomFieldPrototype", new QueryTree.GetAll())).<CustomFieldPrototypeRef>select(new ISelector<com.jetbrains.teamsys.database.Entity, CustomFieldPrototypeRef>() {
        public CustomFieldPrototypeRef select(com.jetbrains.teamsys.database.Entity it) {
          return new CustomFieldPrototypeRef(it);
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

  // Looks up the first prototype whose name property equals the path value with no decode step,
  // and returns the full CustomFieldPrototype view rather than a reference.
  @GET
  @Path("/{customFieldName}")
  public CustomFieldPrototype get_CustomFieldName(@PathParam("customFieldName") final String customFieldName) {
    MustBeRootSecurityConstraint.check();
    boolean ownSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession transientSession = DnqUtils.beginTransientSession("get_CustomFieldName_0");
    try {
      com.jetbrains.teamsys.database.Entity fieldPrototype = QueryOperations.getFirst(new TreeKeepingEntityIterable(null, "CustomFieldPrototype", new QueryTree.PropertyEqual("name", customFieldName)));
      // The not-found check is given the condition that a prototype was found, with a message
      // naming the requested field, and runs before the entity is wrapped.
      RestAdminUtil.assertNotFound(!(EntityOperations.equals(fieldPrototype, null)), Entity.CUSTOM_FIELD_PROTOTYPE.notFound(customFieldName));
      return new CustomFieldPrototype(fieldPrototype);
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

  // Creates a prototype named by the decoded path value with the decoded type. isPrivate and
  // defaultVisibility are primitive booleans, so an omitted query parameter arrives as false,
  // giving public permissions and defaultVisibility stored as false.
  @PUT
  @Path("/{customFieldName}")
  public Response put_CustomFieldName(@PathParam("customFieldName") String customFieldName, @QueryParam("typeName") String typeName, @QueryParam("isPrivate") boolean isPrivate, @QueryParam("defaultVisibility") boolean defaultVisibility) {
    MustBeRootSecurityConstraint.check();
    final String cfn = RestAdminUrls.decode(customFieldName);
    final String typeNameDecoded = RestAdminUrls.decode(typeName);
    boolean ownSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession transientSession = DnqUtils.beginTransientSession("put_CustomFieldName_0");
    try {
      // The duplicate check walks all prototypes and compares names null-safely with
      // ObjectUtils.equals against the decoded name. A match returns 409 CONFLICT with an
      // alreadyExists message, built from the raw path value, in the entity tag.
      if (Sequence.<com.jetbrains.teamsys.database.Entity>fromIterable(new TreeKeepingEntityIterable(null, "CustomFieldPrototype", new QueryTree.GetAll())).any(new IWhereFilter<com.jetbrains.teamsys.database.Entity>() {
        public boolean accept(com.jetbrains.teamsys.database.Entity it) {
          return ObjectUtils.equals((String) PrimitiveAssociationSemantics.get(it, "name", String.class, null), cfn);
        }
      })) {
        return Response.status(Response.Status.CONFLICT).tag(Entity.CUSTOM_FIELD_PROTOTYPE.alreadyExists(customFieldName)).build();
      }
      // Picks the first registered CustomFieldType whose name equals the decoded typeName; when
      // none matches, type is null, which the bad-request check below tests for.
      CustomFieldType type = ListSequence.fromList(((CustomFieldTypeManager) ServiceLocator.getBean("customTypesManager")).getTypes()).where(new IWhereFilter<CustomFieldType>() {
        public boolean accept(CustomFieldType it) {
          return ObjectUtils.equals(it.getName(), typeNameDecoded);
        }
      }).first();
      RestAdminUtil.assertBadRequest(type != null, Entity.PROJECT_CUSTOM_FIELD.notFound(typeNameDecoded));
      com.jetbrains.teamsys.database.Entity prototype = CustomFieldPrototypeImpl.constructor(cfn, type, null);
      // Permissions follow isPrivate: for example, isPrivate=true sets PRIVATE_READ_ISSUE and
      // PRIVATE_UPDATE_ISSUE, and false sets READ_ISSUE and UPDATE_ISSUE.
      DirectedAssociationSemantics.setToOne(prototype, "readPermission", (isPrivate ? PermissionImpl.PRIVATE_READ_ISSUE : PermissionImpl.READ_ISSUE));
      DirectedAssociationSemantics.setToOne(prototype, "writePermission", (isPrivate ? PermissionImpl.PRIVATE_UPDATE_ISSUE : PermissionImpl.UPDATE_ISSUE));
      PrimitiveAssociationSemantics.set(prototype, "defaultVisibility", Boolean.valueOf(defaultVisibility), Boolean.class);
      // A malformed URI from getCustomFieldUrl becomes a WebApplicationException; being unchecked,
      // it is rethrown unchanged by the outer catch after an owned session is aborted.
      try {
        URI uri = new URI(RestAdminUrls.getCustomFieldUrl(cfn));
        // Answers 201 Created with a Location that points at the new field's URL.
        return Response.created(uri).build();
      } catch (URISyntaxException e) {
        throw new WebApplicationException(e);
      }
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

  // Updates an existing prototype in place. The Boolean query parameters are objects, so an
  // omitted one stays null and leaves that setting as it was, unlike the primitive flags of put.
  @POST
  @Path("/{customFieldName}")
  public Response post_CustomFieldName(@PathParam("customFieldName") String customFieldName, @QueryParam("newName") String newName, @QueryParam("isPrivate") Boolean isPrivate, @QueryParam("defaultVisibility") Boolean defaultVisibility) {
    MustBeRootSecurityConstraint.check();
    String cfn = RestAdminUrls.decode(customFieldName);
    String newNameDecoded = RestAdminUrls.decode(newName);
    boolean ownSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession transientSession = DnqUtils.beginTransientSession("post_CustomFieldName_0");
    try {
      com.jetbrains.teamsys.database.Entity prototype = QueryOperations.getFirst(new TreeKeepingEntityIterable(null, "CustomFieldPrototype", new QueryTree.PropertyEqual("name", cfn)));
      RestAdminUtil.assertNotFound(!(EntityOperations.equals(prototype, null)), Entity.CUSTOM_FIELD_PROTOTYPE.notFound(cfn));
      // Uses the same mapping as put: isPrivate=false restores READ_ISSUE and UPDATE_ISSUE, and
      // true sets the private pair.
      if (isPrivate != null) {
        DirectedAssociationSemantics.setToOne(prototype, "readPermission", (isPrivate.booleanValue() ? PermissionImpl.PRIVATE_READ_ISSUE : PermissionImpl.READ_ISSUE));
        DirectedAssociationSemantics.setToOne(prototype, "writePermission", (isPrivate.booleanValue() ? PermissionImpl.PRIVATE_UPDATE_ISSUE : PermissionImpl.UPDATE_ISSUE));
      }
      if (defaultVisibility != null) {
        PrimitiveAssociationSemantics.set(prototype, "defaultVisibility", Boolean.valueOf(defaultVisibility.booleanValue()), Boolean.class);
      }
      // With no non-empty new name, or one equal to the current name, the request ends with 200 OK
      // after the changes above. For example, newName=Priority on a field already named Priority
      // renames nothing.
      if (!(StringUtils.isNotEmpty(newNameDecoded)) || newNameDecoded.equals((String) PrimitiveAssociationSemantics.get(prototype, "name", String.class, null))) {
        return Response.ok().build();
      }
      // Another prototype already holding the new name gives 409 CONFLICT. This is a normal
      // return, so the permission and visibility changes made above still reach the commit in
      // finally when the session is owned.
      if (!(EntityOperations.equals(QueryOperations.getFirst(new TreeKeepingEntityIterable(null, "CustomFieldPrototype", new QueryTree.PropertyEqual("name", newNameDecoded))), null))) {
        return Response.status(Response.Status.CONFLICT).tag(Entity.CUSTOM_FIELD_PROTOTYPE.alreadyExists(newNameDecoded)).build();
      }
      // After the rename, the Location is built from the stored name and sent with 301 Moved
      // Permanently, so clients are pointed at the field's new URL.
      PrimitiveAssociationSemantics.set(prototype, "name", newNameDecoded, String.class);
      try {
        URI uri = new URI(RestAdminUrls.getCustomFieldUrl((String) PrimitiveAssociationSemantics.get(prototype, "name", String.class, null)));
        return Response.status(Response.Status.MOVED_PERMANENTLY).location(uri).build();
      } catch (URISyntaxException e) {
        throw new WebApplicationException(e);
      }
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

  // Removes the prototype found by its decoded name and returns the text from
  // Entity.CUSTOM_FIELD_PROTOTYPE.deleted as the body instead of a Response.
  @DELETE
  @Path("/{customFieldName}")
  public String delete_CustomFieldName(@PathParam("customFieldName") String customFieldName) {
    MustBeRootSecurityConstraint.check();
    boolean ownSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession transientSession = DnqUtils.beginTransientSession("delete_CustomFieldName_0");
    String cfn = RestAdminUrls.decode(customFieldName);
    try {
      com.jetbrains.teamsys.database.Entity prototype = QueryOperations.getFirst(new TreeKeepingEntityIterable(null, "CustomFieldPrototype", new QueryTree.PropertyEqual("name", cfn)));
      // The existence check runs before remove, so remove is only reached with the prototype the
      // lookup returned.
      RestAdminUtil.assertNotFound(!(EntityOperations.equals(prototype, null)), Entity.CUSTOM_FIELD_PROTOTYPE.notFound(cfn));
      EntityOperations.remove(prototype);
      return Entity.CUSTOM_FIELD_PROTOTYPE.deleted(cfn);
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
