/*
 * Exposes REST endpoints under /admin/customfield/bundle for listing, reading, creating, renaming
 * and deleting enumeration bundles, and for adding, renaming and deleting the values inside a
 * bundle. Every handler first runs the root-only security check, then does its work inside a
 * transient store session. A bundle is found by its URL-decoded name as the first EnumFieldsBundle
 * whose name property matches, and a missing bundle is reported through the not-found assertion.
 * Values are the bundle's EnumField children, ordered by an integer order property that creation
 * assigns as a running index.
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

import javax.ws.rs.Consumes;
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

import jetbrains.charisma.customfields.complex.enumeration.EnumFieldImpl;
import jetbrains.charisma.customfields.complex.enumeration.EnumFieldsBundleImpl;
import jetbrains.charisma.rest.MustBeRootSecurityConstraint;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.runtime.RestResource;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.SortOperations;
import jetbrains.exodus.query.StaticTypedIterableDecorator;
import jetbrains.exodus.query.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

@Path("/admin/customfield/bundle")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
public class AdminCustomfieldBundleResource implements RestResource {

  public AdminCustomfieldBundleResource() {
  }

  // Lists every bundle as a lightweight reference, copied into a fresh ArrayList. With no bundles
  // stored, the result is an empty list.
  @GET
  @Path("")
  public List<EnumFieldBundleRef> get() {
    MustBeRootSecurityConstraint.check();

    // The session belongs to this call only if none was current before. When one was, the call
    // joins it and leaves commit and abort to whoever opened it. The same pattern repeats in every
    // handler below.
    final boolean beganTransientSessionHere = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession transientSession = DnqUtils.beginTransientSession("get_0");
    try {
      {
        return ListSequence.fromListWithValues(new ArrayList<EnumFieldBundleRef>(), Sequence.fromIterable((new TreeKeepingEntityIterable(null, "EnumFieldsBundle", new QueryTree.GetAll()))).select(new ISelector<jetbrains.exodus.entitystore.Entity, EnumFieldBundleRef>() {
          public EnumFieldBundleRef select(jetbrains.exodus.entitystore.Entity it) {
            return new EnumFieldBundleRef(it);
          }
        }));

      }


    } catch (Throwable throwable) {
      if (beganTransientSessionHere) {
        // Abort only touches a session that this call opened.
        TransientStoreUtil.abort(throwable, transientSession);
      }
      // Runtime exceptions propagate unchanged. Checked throwables are wrapped in a
      // RuntimeException, so the method needs no throws clause.
      if (throwable instanceof RuntimeException) {
        throw (RuntimeException) throwable;
      }
      throw new RuntimeException(throwable);
    } finally {
      if (beganTransientSessionHere) {
        TransientStoreUtil.commit(transientSession);
      }
    }
  }

  // Returns the full bundle representation for the decoded name. If several bundles share a name,
  // only the first match is used.
  @GET
  @Path("/{bundleName}")
  public EnumFieldBundle get_BundleName(@PathParam("bundleName") String bundleName) {
    MustBeRootSecurityConstraint.check();
    String bundleNameDecoded = RestAdminUrls.decode(bundleName);

    final boolean beganTransientSessionHere = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession transientSession = DnqUtils.beginTransientSession("get_BundleName_0");
    try {
      {
        final jetbrains.exodus.entitystore.Entity bundle = QueryOperations.getFirst(new TreeKeepingEntityIterable(null, "EnumFieldsBundle", new QueryTree.PropertyEqual("name", bundleNameDecoded)));
        // The assertion receives true when a bundle was found, so it fails only when the lookup
        // returned null.
        RestAdminUtil.assertNotFound(!(EntityOperations.equals(bundle, null)), Entity.CUSTOM_FIELD_BUNDLE.notFound(bundleNameDecoded));
        return new EnumFieldBundle(bundle);
      }


    } catch (Throwable throwable) {
      if (beganTransientSessionHere) {
        TransientStoreUtil.abort(throwable, transientSession);
      }
      if (throwable instanceof RuntimeException) {
        throw (RuntimeException) throwable;
      }
      throw new RuntimeException(throwable);
    } finally {
      if (beganTransientSessionHere) {
        TransientStoreUtil.commit(transientSession);
      }
    }
  }

  // Removes the named bundle and answers with a fixed plain-text message. The removal is committed
  // by the finally block when this call owns the session.
  @DELETE
  @Path("/{bundleName}")
  public String delete_BundleName(@PathParam("bundleName") String bundleName) {
    MustBeRootSecurityConstraint.check();
    String bundleNameDecoded = RestAdminUrls.decode(bundleName);

    final boolean beganTransientSessionHere = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession transientSession = DnqUtils.beginTransientSession("delete_BundleName_0");
    try {
      {
        final jetbrains.exodus.entitystore.Entity bundle = QueryOperations.getFirst(new TreeKeepingEntityIterable(null, "EnumFieldsBundle", new QueryTree.PropertyEqual("name", bundleNameDecoded)));
        RestAdminUtil.assertNotFound(!(EntityOperations.equals(bundle, null)), Entity.CUSTOM_FIELD_BUNDLE.notFound(bundleNameDecoded));
        EntityOperations.remove(bundle);
        return "Enumeration deleted.";
      }


    } catch (Throwable throwable) {
      if (beganTransientSessionHere) {
        TransientStoreUtil.abort(throwable, transientSession);
      }
      if (throwable instanceof RuntimeException) {
        throw (RuntimeException) throwable;
      }
      throw new RuntimeException(throwable);
    } finally {
      if (beganTransientSessionHere) {
        TransientStoreUtil.commit(transientSession);
      }
    }
  }

  // Creates a bundle from the XML bean and answers 201 Created with the bundle's URL. It answers
  // 409 Conflict if any stored bundle already has the same name, or 400 Bad Request if creation
  // throws. Unlike the path-based handlers, it uses the name from the bean without URL-decoding
  // it.
  @PUT
  @Path("")
  @Consumes("application/xml")
  public Response put(EnumBundleBean bundle) {
    MustBeRootSecurityConstraint.check();

    final boolean beganTransientSessionHere = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession transientSession = DnqUtils.beginTransientSession("put_0");
    try {
      final String bundleName = bundle.getName();

      // Scans all bundles with a null-safe equality test, so a bean with a null name conflicts
      // with a stored bundle whose name is null.
      if (Sequence.fromIterable((new TreeKeepingEntityIterable(null, "EnumFieldsBundle", new QueryTree.GetAll()))).any(new IWhereFilter<jetbrains.exodus.entitystore.Entity>() {
        public boolean accept(jetbrains.exodus.entitystore.Entity it) {
          return ObjectUtils.equals(((String) PrimitiveAssociationSemantics.get(it, "name", String.class, null)), bundleName);
        }
      })) {
        // The conflict message travels in the response's entity tag rather than in a body.
        return Response.status(Response.Status.CONFLICT).tag(Entity.CUSTOM_FIELD_BUNDLE.alreadyExists(bundleName)).build();
      }
      try {
        final jetbrains.exodus.entitystore.Entity enumBundle = EnumFieldsBundleImpl.constructor(bundleName, null);
        // A mutable int holder is needed because the anonymous visitor cannot assign to a local
        // variable. Each value takes the current count and then increments it, so values ["Low",
        // "High"] get order 0 and 1 in list order.
        final Wrappers._int counter = new Wrappers._int(0);
        ListSequence.fromList(bundle.getValues()).visitAll(new IVisitor<String>() {
          public void visit(String value) {
            EnumFieldImpl.constructor(counter.value++, value, enumBundle, null);
          }
        });
        // Commits the new bundle and its values before the Created response is built.
        DnqUtils.getCurrentTransientSession().intermediateCommit();
        try {
          URI uri = new URI(RestAdminUrls.getCustomFieldBundleUrl(bundleName));
          return Response.created(uri).build();
        } catch (URISyntaxException e) {
          // WebApplicationException is itself a RuntimeException, so a malformed URI is caught by
          // the handler below and answered with 400 like any other creation failure.
          throw new WebApplicationException(e);
        }
      } catch (RuntimeException ex) {
        // Only runtime failures during creation become 400, with the exception's message placed in
        // the entity tag. Other throwables reach the outer handler.
        return Response.status(Response.Status.BAD_REQUEST).tag("There was an error during processing request: " + ex.getMessage()).build();
      }


    } catch (Throwable throwable) {
      if (beganTransientSessionHere) {
        TransientStoreUtil.abort(throwable, transientSession);
      }
      if (throwable instanceof RuntimeException) {
        throw (RuntimeException) throwable;
      }
      throw new RuntimeException(throwable);
    } finally {
      if (beganTransientSessionHere) {
        TransientStoreUtil.commit(transientSession);
      }
    }
  }

  // Renames a bundle to the newName query parameter. The bundle's existence is checked before the
  // parameter, so an unknown bundle is reported even when newName is also missing. An empty or
  // absent newName is rejected through the same not-found assertion with a required-parameter
  // message.
  @POST
  @Path("/{bundleName}")
  public Response post_BundleName(@PathParam("bundleName") String bundleName, @QueryParam("newName") String newName) {
    MustBeRootSecurityConstraint.check();
    String bundleNameDecoded = RestAdminUrls.decode(bundleName);

    final boolean beganTransientSessionHere = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession transientSession = DnqUtils.beginTransientSession("post_BundleName_0");
    try {
      {
        final jetbrains.exodus.entitystore.Entity bundle = QueryOperations.getFirst(new TreeKeepingEntityIterable(null, "EnumFieldsBundle", new QueryTree.PropertyEqual("name", bundleNameDecoded)));
        RestAdminUtil.assertNotFound(!(EntityOperations.equals(bundle, null)), Entity.CUSTOM_FIELD_BUNDLE.notFound(bundleNameDecoded));
        RestAdminUtil.assertNotFound(StringUtils.isNotEmpty(newName), Entity.PARAMETER.required("newName"));
        PrimitiveAssociationSemantics.set(bundle, "name", newName, String.class);
        return Response.ok().build();
      }

    } catch (Throwable throwable) {
      if (beganTransientSessionHere) {
        TransientStoreUtil.abort(throwable, transientSession);
      }
      if (throwable instanceof RuntimeException) {
        throw (RuntimeException) throwable;
      }
      throw new RuntimeException(throwable);
    } finally {
      if (beganTransientSessionHere) {
        TransientStoreUtil.commit(transientSession);
      }
    }
  }

  // Appends one value, taken from the URL-decoded last path segment, to the named bundle. It
  // answers 201 Created pointing at the bundle's URL, or 400 if creation throws. The method
  // declares an XML body type but reads no body.
  @PUT
  @Path("/{bundleName}/{fieldValue}")
  @Consumes("application/xml")
  public Response put_BundleNameFieldValue(@PathParam("bundleName") String bundleName, @PathParam("fieldValue") String fieldValue) {
    MustBeRootSecurityConstraint.check();
    String bundleNameDecoded = RestAdminUrls.decode(bundleName);

    final boolean beganTransientSessionHere = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession transientSession = DnqUtils.beginTransientSession("put_BundleNameFieldValue_0");
    try {
      final jetbrains.exodus.entitystore.Entity bundle = QueryOperations.getFirst(new TreeKeepingEntityIterable(null, "EnumFieldsBundle", new QueryTree.PropertyEqual("name", bundleNameDecoded)));
      RestAdminUtil.assertNotFound(!(EntityOperations.equals(bundle, null)), Entity.CUSTOM_FIELD_BUNDLE.notFound(bundleNameDecoded));
      try {
        // The new value's order index is the number of children the bundle already has, and
        // sorting does not change that count. With three existing values, the new one gets index
        // 3.
        EnumFieldImpl.constructor(QueryOperations.getSize(SortOperations.sort("EnumField", "_int_element_order_EnumFieldsBundle_children", new StaticTypedIterableDecorator("EnumField", AssociationSemantics.getToMany(bundle, "children")), SortOperations.toComparator(new ISelector<jetbrains.exodus.entitystore.Entity, Comparable>() {
          public Comparable select(jetbrains.exodus.entitystore.Entity it) {
            return ((Integer) PrimitiveAssociationSemantics.get(it, "_int_element_order_EnumFieldsBundle_children", Integer.class, null));
          }
        }), true)), RestAdminUrls.decode(fieldValue), bundle, null);
        // Commits the new value before the Created response is built.
        DnqUtils.getCurrentTransientSession().intermediateCommit();
        try {
          URI uri = new URI(RestAdminUrls.getCustomFieldBundleUrl(bundleNameDecoded));
          return Response.created(uri).build();
        } catch (URISyntaxException e) {
          throw new WebApplicationException(e);
        }
      } catch (RuntimeException ex) {
        return Response.status(Response.Status.BAD_REQUEST).tag("There was an error during processing request: " + ex.getMessage()).build();
      }


    } catch (Throwable throwable) {
      if (beganTransientSessionHere) {
        TransientStoreUtil.abort(throwable, transientSession);
      }
      if (throwable instanceof RuntimeException) {
        throw (RuntimeException) throwable;
      }
      throw new RuntimeException(throwable);
    } finally {
      if (beganTransientSessionHere) {
        TransientStoreUtil.commit(transientSession);
      }
    }
  }

  // Replaces the text of one value with the newValue query parameter, stored as given. Both the
  // bundle and the value must exist, or the not-found assertion fails.
  @POST
  @Path("/{bundleName}/{fieldValue}")
  public Response post_BundleNameFieldValue(@PathParam("bundleName") String bundleName, @PathParam("fieldValue") String fieldValue, @QueryParam("newValue") String newValue) {
    MustBeRootSecurityConstraint.check();
    String bundleNameDecoded = RestAdminUrls.decode(bundleName);

    final boolean beganTransientSessionHere = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession transientSession = DnqUtils.beginTransientSession("post_BundleNameFieldValue_0");
    try {
      {
        final jetbrains.exodus.entitystore.Entity bundle = QueryOperations.getFirst(new TreeKeepingEntityIterable(null, "EnumFieldsBundle", new QueryTree.PropertyEqual("name", bundleNameDecoded)));
        RestAdminUtil.assertNotFound(!(EntityOperations.equals(bundle, null)), Entity.CUSTOM_FIELD_BUNDLE.notFound(bundleNameDecoded));
        final String fieldNameDecoded = RestAdminUrls.decode(fieldValue);
        // The immediately invoked function only builds the query: children of this bundle whose
        // value equals the decoded segment, sorted by their order index. If several values share
        // the text, the first one in that ordering is the one changed.
        final jetbrains.exodus.entitystore.Entity field = QueryOperations.getFirst(SortOperations.sort("EnumField", "_int_element_order_EnumFieldsBundle_children", new _FunctionTypes._return_P0_E0<TreeKeepingEntityIterable>() {
          public TreeKeepingEntityIterable invoke() {
            return new TreeKeepingEntityIterable(new StaticTypedIterableDecorator("EnumField", AssociationSemantics.getToMany(bundle, "children")), "EnumField", new QueryTree.PropertyEqual("value", fieldNameDecoded));
          }
        }.invoke(), SortOperations.toComparator(new ISelector<jetbrains.exodus.entitystore.Entity, Comparable>() {
          public Comparable select(jetbrains.exodus.entitystore.Entity it) {
            return ((Integer) PrimitiveAssociationSemantics.get(it, "_int_element_order_EnumFieldsBundle_children", Integer.class, null));
          }
        }), true));
        RestAdminUtil.assertNotFound(!(EntityOperations.equals(field, null)), Entity.CUSTOM_FIELD_BUNDLE_VALUE.notFound(fieldNameDecoded));
        PrimitiveAssociationSemantics.set(field, "value", newValue, String.class);
        return Response.ok().build();
      }

    } catch (Throwable throwable) {
      if (beganTransientSessionHere) {
        TransientStoreUtil.abort(throwable, transientSession);
      }
      if (throwable instanceof RuntimeException) {
        throw (RuntimeException) throwable;
      }
      throw new RuntimeException(throwable);
    } finally {
      if (beganTransientSessionHere) {
        TransientStoreUtil.commit(transientSession);
      }
    }
  }

  // Deletes one value, found the same way as in the rename handler, and answers with the
  // value-deleted message. The remaining values keep their existing order indices.
  @DELETE
  @Path("/{bundleName}/{fieldValue}")
  public String delete_BundleNameFieldValue(@PathParam("bundleName") String bundleName, @PathParam("fieldValue") String fieldValue) {
    MustBeRootSecurityConstraint.check();
    String bundleNameDecoded = RestAdminUrls.decode(bundleName);

    final boolean beganTransientSessionHere = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession transientSession = DnqUtils.beginTransientSession("delete_BundleNameFieldValue_0");
    try {
      final jetbrains.exodus.entitystore.Entity bundle = QueryOperations.getFirst(new TreeKeepingEntityIterable(null, "EnumFieldsBundle", new QueryTree.PropertyEqual("name", bundleNameDecoded)));
      RestAdminUtil.assertNotFound(!(EntityOperations.equals(bundle, null)), Entity.CUSTOM_FIELD_BUNDLE.notFound(bundleNameDecoded));
      final String fieldNameDecoded = RestAdminUrls.decode(fieldValue);
      final jetbrains.exodus.entitystore.Entity field = QueryOperations.getFirst(SortOperations.sort("EnumField", "_int_element_order_EnumFieldsBundle_children", new _FunctionTypes._return_P0_E0<TreeKeepingEntityIterable>() {
        public TreeKeepingEntityIterable invoke() {
          return new TreeKeepingEntityIterable(new StaticTypedIterableDecorator("EnumField", AssociationSemantics.getToMany(bundle, "children")), "EnumField", new QueryTree.PropertyEqual("value", fieldNameDecoded));
        }
      }.invoke(), SortOperations.toComparator(new ISelector<jetbrains.exodus.entitystore.Entity, Comparable>() {
        public Comparable select(jetbrains.exodus.entitystore.Entity it) {
          return ((Integer) PrimitiveAssociationSemantics.get(it, "_int_element_order_EnumFieldsBundle_children", Integer.class, null));
        }
      }), true));
      RestAdminUtil.assertNotFound(!(EntityOperations.equals(field, null)), Entity.CUSTOM_FIELD_BUNDLE_VALUE.notFound(fieldNameDecoded));
      EntityOperations.remove(field);
      return Entity.CUSTOM_FIELD_BUNDLE_VALUE.deleted(fieldNameDecoded);
    } catch (Throwable throwable) {
      if (beganTransientSessionHere) {
        TransientStoreUtil.abort(throwable, transientSession);
      }
      if (throwable instanceof RuntimeException) {
        throw (RuntimeException) throwable;
      }
      throw new RuntimeException(throwable);
    } finally {
      if (beganTransientSessionHere) {
        TransientStoreUtil.commit(transientSession);
      }
    }
  }

}
