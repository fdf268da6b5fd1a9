/*
 * Serves the admin REST endpoints for the custom fields attached to one project: list them, read
 * one, attach a prototype as a new project field, update an attached field's settings, and detach
 * a field. Every handler first runs the root-only security check and opens or joins a transient
 * store session. It then confirms that the project resolved from the path exists and works through
 * the project's "fields" link, or through the CustomFieldPrototype whose name is the last path
 * segment. Failures abort the session, and the finally block commits it, but only when the handler
 * opened that session itself.
 */
package jetbrains.charisma.smartadmin.rest;

import jetbrains.exodus.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.rest.MustBeRootSecurityConstraint;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.runtime.RESTAlreadyExistsException;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.mps.webr.rpc.rest.runtime.Transformer;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.exodus.query.StaticTypedIterableDecorator;
import jetbrains.exodus.query.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.ObjectUtils;

/**
 * Each handler below answers in XML or JSON, depending on content negotiation, and all share the
 * project segment resolved by the projectById transformer.
 */
@Path("/admin/project/{project}/customfield")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
public class AdminProjectProjectCustomfieldResource implements Resource {
  // Lists the project's attached fields as lightweight references rather than full field
  // representations.
  @GET
  @Path("")
  public List<ProjectCustomFieldRef> get(@Transformer("projectById") @PathParam("project") jetbrains.exodus.entitystore.Entity project) {
    MustBeRootSecurityConstraint.check();
    // Checked before the session is begun, so that only a handler that found no current session
    // aborts or commits it; a caller already inside a session keeps control of it.
    boolean ownsSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession session = DnqUtils.beginTransientSession("get_0");
    try {
      // The project entity comes from the transformer, so it is checked here before any of its
      // links are read.
      ResponseUtil.assertExist(RestEntities.PROJECT, project, null, true);
      // Each entity on the project's "fields" link is mapped to a ProjectCustomFieldRef and copied
      // into a new ArrayList; a project with no fields yields an empty list.
      return ListSequence.fromListWithValues(new ArrayList(), Sequence.fromIterable(new StaticTypedIterableDecorator("ProjectCustomField", AssociationSemantics.getToMany(project, "fields"))).select(new ISelector<jetbrains.exodus.entitystore.Entity, ProjectCustomFieldRef>() {
        public ProjectCustomFieldRef select(jetbrains.exodus.entitystore.Entity it) {
          return new ProjectCustomFieldRef(it);
        }
      }));
    } catch (Throwable t) {
      if (ownsSession) TransientStoreUtil.abort(t, session);
      // Runtime exceptions pass through unchanged so the REST layer sees their original type;
      // checked ones are wrapped.
      if (t instanceof RuntimeException) throw (RuntimeException) t;
      throw new RuntimeException(t);
    } finally {
      if (ownsSession) TransientStoreUtil.commit(session);
    }
  }

  // Returns the full representation of one attached field, selected by its prototype's name.
  @GET
  @Path("/{customFieldName}")
  public ProjectCustomField get_CustomFieldName(@Transformer("projectById") @PathParam("project") jetbrains.exodus.entitystore.Entity project, @PathParam("customFieldName") String customFieldName) {
    MustBeRootSecurityConstraint.check();
    boolean ownsSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession session = DnqUtils.beginTransientSession("get_CustomFieldName_0");
    try {
      ResponseUtil.assertExist(RestEntities.PROJECT, project, null, true);
      // Picks the first of the project's fields whose "prototype" link points to a
      // CustomFieldPrototype with a "name" equal to customFieldName; the result is null when none
      // matches, and the next line reports that.
      jetbrains.exodus.entitystore.Entity field = QueryOperations.getFirst(new TreeKeepingEntityIterable(new StaticTypedIterableDecorator("ProjectCustomField", AssociationSemantics.getToMany(project, "fields")), "ProjectCustomField", new QueryTree.LinksEqualDecorator("prototype", new QueryTree.PropertyEqual("name", customFieldName), "CustomFieldPrototype")));
      ResponseUtil.assertExist(RestEntities.PROJECT_CUSTOM_FIELD, field, customFieldName, true);
      return new ProjectCustomField(field);
    } catch (Throwable t) {
      if (ownsSession) TransientStoreUtil.abort(t, session);
      if (t instanceof RuntimeException) throw (RuntimeException) t;
      throw new RuntimeException(t);
    } finally {
      if (ownsSession) TransientStoreUtil.commit(session);
    }
  }

  // Attaches the named prototype to the project and answers 201 with the new field's URL, or 409
  // if it is already attached.
  @PUT
  @Path("/{customFieldName}")
  public Response put_CustomFieldName(@Transformer("projectById") @PathParam("project") jetbrains.exodus.entitystore.Entity project, @PathParam("customFieldName") final String customFieldName, @QueryParam("emptyFieldText") String emptyFieldText, @Context UriInfo uriInfo) {
    MustBeRootSecurityConstraint.check();
    boolean ownsSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession session = DnqUtils.beginTransientSession("put_CustomFieldName_0");
    try {
      ResponseUtil.assertExist(RestEntities.PROJECT, project, null, true);

      // The prototype is looked up among all CustomFieldPrototype entities, not just this
      // project's, because it may not be attached yet.
      jetbrains.exodus.entitystore.Entity prototype = QueryOperations.getFirst(new TreeKeepingEntityIterable(null, "CustomFieldPrototype", new QueryTree.PropertyEqual("name", customFieldName)));
      ResponseUtil.assertExist(RestEntities.CUSTOM_FIELD_PROTOTYPE, prototype, customFieldName, true);
      // Scans the project's fields for one whose prototype has the same name; ObjectUtils.equals
      // tolerates a prototype without a name. For example, if "Priority" is already attached, PUT
      // .../customfield/Priority stops here.
      if (Sequence.fromIterable(new StaticTypedIterableDecorator("ProjectCustomField", AssociationSemantics.getToMany(project, "fields"))).any(new IWhereFilter<jetbrains.exodus.entitystore.Entity>() {
        public boolean accept(jetbrains.exodus.entitystore.Entity it) {
          return ObjectUtils.equals((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(it, "prototype"), "name", String.class, null), customFieldName);
        }
      })) {
        // The conflict is returned as a response rather than thrown, so no field is created and
        // the finally block still runs.
        return Response.status(Response.Status.CONFLICT).tag(String.format(RESTAlreadyExistsException.FORMAT, RestEntities.PROJECT_CUSTOM_FIELD, customFieldName)).build();
      }

      // Obtains the project field through the prototype's type object and casts it to
      // ProjectCustomField; the update and delete handlers instead ask the prototype itself for
      // the project's field.
      jetbrains.exodus.entitystore.Entity field = DnqUtils.cast(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getType(prototype).getProjectCustomField(project, prototype), "ProjectCustomField");
      // Null means the query parameter was absent, so the stored text is kept; an empty string is
      // still written.
      if (emptyFieldText != null) {
        PrimitiveAssociationSemantics.set(field, "nullValueText", emptyFieldText, String.class);
      }

      // All query parameters, emptyFieldText included, are reduced to one value per name and
      // handed to the field's own parameter handling.
      Map<String, String> params = RestEntities.getSingleValuedMap(uriInfo.getQueryParameters());
      try {
        ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).setAdditionalParameters(params, field);
      } catch (RuntimeException ex) {
        // A RuntimeException from setAdditionalParameters is passed to ResponseUtil.ensure with a
        // false condition and the exception's message, rather than escaping as a plain runtime
        // error.
        ResponseUtil.ensure(RestEntities.PROJECT_CUSTOM_FIELD, false, ex.getMessage());
      }

      try {
        // The Location URL is built from the project's shortName and the field name, then reparsed
        // as a java.net.URI; a URISyntaxException becomes a WebApplicationException.
        URI uri = new URI(RestAdminUrls.getProjectCustomFieldUrl((String) PrimitiveAssociationSemantics.get(project, "shortName", String.class, null), customFieldName).toString());
        return Response.created(uri).build();
      } catch (URISyntaxException e) {
        throw new WebApplicationException(e);
      }
    } catch (Throwable t) {
      if (ownsSession) TransientStoreUtil.abort(t, session);
      if (t instanceof RuntimeException) throw (RuntimeException) t;
      throw new RuntimeException(t);
    } finally {
      if (ownsSession) TransientStoreUtil.commit(session);
    }
  }

  // Updates an attached field's empty-value text and extra parameters; unlike PUT, it does not
  // create anything.
  @POST
  @Path("/{customFieldName}")
  public Response post_CustomFieldName(@Transformer("projectById") @PathParam("project") jetbrains.exodus.entitystore.Entity project, @PathParam("customFieldName") String customFieldName, @QueryParam("emptyFieldText") String emptyFieldText, @Context UriInfo uriInfo) {
    MustBeRootSecurityConstraint.check();
    boolean ownsSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession session = DnqUtils.beginTransientSession("post_CustomFieldName_0");
    try {
      ResponseUtil.assertExist(RestEntities.PROJECT, project, null, true);

      jetbrains.exodus.entitystore.Entity prototype = QueryOperations.getFirst(new TreeKeepingEntityIterable(null, "CustomFieldPrototype", new QueryTree.PropertyEqual("name", customFieldName)));
      ResponseUtil.assertExist(RestEntities.CUSTOM_FIELD_PROTOTYPE, prototype, customFieldName, true);

      // Asks the prototype for this project's field; if the prototype exists but is not attached
      // to the project, the result is reported as missing on the next line.
      jetbrains.exodus.entitystore.Entity field = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getProjectCustomField(project, prototype);
      ResponseUtil.assertExist(RestEntities.PROJECT_CUSTOM_FIELD, field, customFieldName, true);

      if (emptyFieldText != null) {
        PrimitiveAssociationSemantics.set(field, "nullValueText", emptyFieldText, String.class);
      }

      Map<String, String> params = RestEntities.getSingleValuedMap(uriInfo.getQueryParameters());
      try {
        ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).setAdditionalParameters(params, field);
      } catch (RuntimeException ex) {
        ResponseUtil.ensure(RestEntities.PROJECT_CUSTOM_FIELD, false, ex.getMessage());
      }

    } catch (Throwable t) {
      if (ownsSession) TransientStoreUtil.abort(t, session);
      if (t instanceof RuntimeException) throw (RuntimeException) t;
      throw new RuntimeException(t);
    } finally {
      if (ownsSession) TransientStoreUtil.commit(session);
    }
    // The 200 response is built only after the try block completes and the owned session has been
    // committed.
    return Response.ok().build();
  }

  // Detaches a field from the project, unless some issue still holds a value for it.
  @DELETE
  @Path("/{customFieldName}")
  public Response delete_CustomFieldName(@Transformer("projectById") @PathParam("project") jetbrains.exodus.entitystore.Entity project, @PathParam("customFieldName") String customFieldName) {
    MustBeRootSecurityConstraint.check();
    boolean ownsSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession session = DnqUtils.beginTransientSession("delete_CustomFieldName_0");
    try {
      ResponseUtil.assertExist(RestEntities.PROJECT, project, null, true);

      jetbrains.exodus.entitystore.Entity prototype = QueryOperations.getFirst(new TreeKeepingEntityIterable(null, "CustomFieldPrototype", new QueryTree.PropertyEqual("name", customFieldName)));
      ResponseUtil.assertExist(RestEntities.CUSTOM_FIELD_PROTOTYPE, prototype, customFieldName, true);

      jetbrains.exodus.entitystore.Entity field = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getProjectCustomField(project, prototype);
      ResponseUtil.assertExist(RestEntities.PROJECT_CUSTOM_FIELD, field, customFieldName, true);

      // Any issue with a value for this field blocks removal with 412, and nothing is changed; the
      // check must come before remove so that those values are not left behind.
      if (QueryOperations.getSize(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getIssuesWithValues(field)) > 0) {
        return Response.status(Response.Status.PRECONDITION_FAILED).tag("Custom field has usages. Can't delete it").build();
      }
      EntityOperations.remove(field);
      // The tag echoes the entity kind and name, e.g. for "Priority" it is PROJECT_CUSTOM_FIELD
      // followed by " [ Priority ] deleted.".
      return Response.ok().tag(RestEntities.PROJECT_CUSTOM_FIELD + " [ " + customFieldName + " ] deleted.").build();
    } catch (Throwable t) {
      if (ownsSession) TransientStoreUtil.abort(t, session);
      if (t instanceof RuntimeException) throw (RuntimeException) t;
      throw new RuntimeException(t);
    } finally {
      if (ownsSession) TransientStoreUtil.commit(session);
    }
  }
}
