/*
 * Serves a REST admin resource for owned-field bundles, named lists of values that each may carry
 * an owner user, a description and a color index. Every handler first requires a logged-in user,
 * then either bundle access (reads) or admin or create-project permission (writes), and then works
 * through the private lookups getBundle, getOwnedField and getUser. Each lookup pairs a name query
 * with ResponseUtil.assertExist, so the same helper serves both "must exist" fetches and "must not
 * exist yet" uniqueness checks. Requests run inside the TransactionalResourceFilter, so entity
 * changes made by a handler are committed together.
 */
package jetbrains.charisma.customfields.complex.ownedEnum;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.sun.jersey.spi.container.ResourceFilters;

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
import javax.ws.rs.core.Response;

import jetbrains.charisma.customfields.complex.common.FieldBundleImpl;
import jetbrains.charisma.customfields.complex.common.RequireBundleIsAccessibleSecurityConstraint;
import jetbrains.charisma.persistence.customfields.BundleImpl;
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint;
import jetbrains.charisma.smartadmin.rest.RequireAdminOrCreateProjectPermissionSecurityConstraint;
import jetbrains.charisma.smartadmin.rest.ResponseUtil;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.mps.webr.rpc.rest.runtime.TransactionalResourceFilter;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.url.UrlUtil;

@Path("/admin/customfield/ownedFieldBundle")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
@ResourceFilters(TransactionalResourceFilter.class)
public class AdminCustomfieldOwnedFieldBundleResource implements Resource {
  @GET
  @Path("")
  public List<OwnedFieldBundleRef> get() {
    IsLoggedInSecurityConstraint.check();
    // Loads every OwnedFieldBundle and keeps only those whose Bundle implementation reports read
    // access for the caller; an empty store yields an empty list, not an error.
    return ListSequence.fromListWithValues(new ArrayList<OwnedFieldBundleRef>(), Sequence.fromIterable(QueryOperations.<Entity>queryGetAll("OwnedFieldBundle")).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return ((BundleImpl) DnqUtils.getPersistentClassInstance(it, "Bundle")).isReadAccessible(it);
      }
    }).<OwnedFieldBundleRef>select(new ISelector<Entity, OwnedFieldBundleRef>() {
      public OwnedFieldBundleRef select(Entity it) {
        return new OwnedFieldBundleRef(it);
      }
    }));
  }

  @GET
  @Path("/{bundleName}")
  public OwnedFieldBundleBean get_BundleName(@PathParam("bundleName") String bundleName) {
    IsLoggedInSecurityConstraint.check();
    // The login check comes before the access check, so the bundle constraint always sees an
    // authenticated user.
    RequireBundleIsAccessibleSecurityConstraint.check(bundleName);
    return new OwnedFieldBundleBean(this.getBundle(bundleName, true));
  }

  @PUT
  @Path("")
  @Consumes("application/xml")
  public Response put(final OwnedFieldBundleBean bundleBean) {
    IsLoggedInSecurityConstraint.check();
    RequireAdminOrCreateProjectPermissionSecurityConstraint.check();

    // This lookup must come before the constructor call so that a clashing name stops the request
    // before any entity is created.
    this.getBundle(bundleBean.getName(), false); // test uniqueness
    final Entity newBundle = OwnedFieldBundleImpl.constructor(bundleBean.getName());
    int ord = 0;
    ListSequence.fromList(bundleBean.getOwnedField()).visitAll(new IVisitor<OwnedFieldBean>() {
      public void visit(OwnedFieldBean bean) {
        // Each value from the body is created with ordinal 0, unlike the single-field PUT, which
        // appends after the highest ordinal.
        Entity ownedField = OwnedFieldImpl.constructor(newBundle, bean.getValue(), 0);
        // A missing owner in the bean gives getUser a null and leaves the owner empty, while an
        // unknown login makes the request fail.
        DirectedAssociationSemantics.setToOne(ownedField, "owner", getUser(bean.getOwner()));
        PrimitiveAssociationSemantics.set(ownedField, "description", bean.getDescription(), String.class);
        Integer cInd = bean.getColorIndex();
        // A color index absent from the XML is stored as 0, the same value OwnedFieldBean maps
        // back to an absent attribute.
        PrimitiveAssociationSemantics.set(ownedField, "colorIndex", (cInd == null ? 0 : cInd), Integer.class);
      }
    });
    return ResponseUtil.created(((OwnedFieldBundleImpl) DnqUtils.getPersistentClassInstance(newBundle, "OwnedFieldBundle")).getRestUrl(newBundle));
  }

  @POST
  @Path("/{bundleName}")
  public Response post_BundleName(@PathParam("bundleName") String bundleName, @QueryParam("newName") String newName) {
    IsLoggedInSecurityConstraint.check();
    RequireAdminOrCreateProjectPermissionSecurityConstraint.check();

    Entity ownedFieldBundle = this.getBundle(bundleName, true);
    // newName is validated only after the bundle is found, so an unknown bundle is reported before
    // a missing parameter.
    ResponseUtil.isRequired("newName", newName);
    String oldName = PrimitiveAssociationSemantics.get(ownedFieldBundle, "name", String.class, null);
    // Renaming to the same name skips the uniqueness lookup, which would otherwise find this very
    // bundle and reject the request; for example, "Teams" to "Teams" changes nothing but still
    // returns an updated response.
    if (nullSafeNotEquals(newName, oldName)) {
      this.getBundle(newName, false); // test new name uniqueness
      PrimitiveAssociationSemantics.set(ownedFieldBundle, "name", newName, String.class);
    }
    return ResponseUtil.updated(((OwnedFieldBundleImpl) DnqUtils.getPersistentClassInstance(ownedFieldBundle, "OwnedFieldBundle")).getRestUrl(ownedFieldBundle), oldName, newName);
  }

  @DELETE
  @Path("/{bundleName}")
  public Response delete_BundleName(@PathParam("bundleName") String bundleName) {
    IsLoggedInSecurityConstraint.check();
    RequireAdminOrCreateProjectPermissionSecurityConstraint.check();

    return ResponseUtil.deleted(this.getBundle(bundleName, true));
  }

  @GET
  @Path("/{bundleName}/{fieldName}")
  public OwnedFieldBean get_BundleNameFieldName(@PathParam("bundleName") String bundleName, @PathParam("fieldName") String fieldName) {
    IsLoggedInSecurityConstraint.check();
    RequireBundleIsAccessibleSecurityConstraint.check(bundleName);
    return new OwnedFieldBean(this.getOwnedField(getBundle(bundleName, true), fieldName, true));
  }

  @PUT
  @Path("/{bundleName}/{fieldName}")
  public Response put_BundleNameFieldName(@PathParam("bundleName") String bundleName, @PathParam("fieldName") String fieldName, @QueryParam("description") String description, @QueryParam("colorIndex") Integer colorIndex, @QueryParam("login") String login) {
    IsLoggedInSecurityConstraint.check();
    RequireAdminOrCreateProjectPermissionSecurityConstraint.check();

    Entity bundle = this.getBundle(bundleName, true);
    this.getOwnedField(bundle, fieldName, false); // test new value uniqueness
    // The new value is appended after the bundle's current highest ordinal; if the highest is 3,
    // the field gets ordinal 4.
    Entity field = OwnedFieldImpl.constructor(bundle, fieldName, ((FieldBundleImpl) DnqUtils.getPersistentClassInstance(bundle, "FieldBundle")).getHighestOrdinal(bundle) + 1);
    if (login != null) {
      DirectedAssociationSemantics.setToOne(field, "owner", getUser(login));
    }
    // Unlike owner and color index, description is written even when the query parameter is
    // absent, so it can be stored as null.
    PrimitiveAssociationSemantics.set(field, "description", description, String.class);
    if (colorIndex != null) {
      PrimitiveAssociationSemantics.set(field, "colorIndex", colorIndex, Integer.class);
    }
    return ResponseUtil.created(getUrl(field));
  }

  @POST
  @Path("/{bundleName}/{fieldName}")
  public Response post_BundleNameFieldName(@PathParam("bundleName") String bundleName, @PathParam("fieldName") String fieldName, @QueryParam("newName") String newName, @QueryParam("description") String description, @QueryParam("colorIndex") Integer colorIndex, @QueryParam("newOwner") String newOwner) {
    IsLoggedInSecurityConstraint.check();
    RequireAdminOrCreateProjectPermissionSecurityConstraint.check();

    Entity bundle = this.getBundle(bundleName, true);
    Entity field = this.getOwnedField(bundle, fieldName, true);
    // Each optional parameter left out keeps the field's current value, so a POST with only
    // colorIndex changes nothing else.
    if (newOwner != null) {
      DirectedAssociationSemantics.setToOne(field, "owner", getUser(newOwner));
    }
    String oldName = PrimitiveAssociationSemantics.get(field, "name", String.class, null);
    // An empty newName is treated like an absent one, and a name equal to the current one skips
    // the uniqueness lookup that would otherwise match the field itself.
    if (newName != null && ((newName.length() > 0)) && nullSafeNotEqualsField(oldName, newName)) {
      this.getOwnedField(bundle, newName, false); // test new value uniqueness
      PrimitiveAssociationSemantics.set(field, "name", newName, String.class);
    }
    if (description != null) {
      PrimitiveAssociationSemantics.set(field, "description", description, String.class);
    }
    if (colorIndex != null) {
      PrimitiveAssociationSemantics.set(field, "colorIndex", colorIndex, Integer.class);
    }
    // newName is passed through as given, so it may be null or empty when no rename happened.
    return ResponseUtil.updated(getUrl(field), oldName, newName);
  }

  @DELETE
  @Path("/{bundleName}/{fieldName}")
  public Response delete_BundleNameFieldName(@PathParam("bundleName") String bundleName, @PathParam("fieldName") String fieldName) {
    IsLoggedInSecurityConstraint.check();
    RequireAdminOrCreateProjectPermissionSecurityConstraint.check();
    return ResponseUtil.deleted(this.getOwnedField(getBundle(bundleName, true), fieldName, true));
  }

  // Finds the first bundle whose name matches. With shouldExist true, a missing bundle fails the
  // request; with false, the lookup acts as a uniqueness test, and the returned value is not used.
  private Entity getBundle(String bundleName, boolean shouldExist) {
    Entity bundle = QueryOperations.getFirst(QueryOperations.query(null, "OwnedFieldBundle", new PropertyEqual("name", bundleName)));
    ResponseUtil.assertExist("Owned field bundle", bundle, bundleName, shouldExist);
    return bundle;
  }

  // A null login returns null without a query, so callers can clear or skip the owner; any other
  // login must match an existing user.
  private Entity getUser(String name) {
    if (name == null) {
      return null;
    }
    Entity user = QueryOperations.getFirst(QueryOperations.query(null, "User", new PropertyEqual("login", name)));
    ResponseUtil.assertExist("Field owner", user, name, true);
    return user;
  }

  // Searches only within this bundle's elements, so the same value name may exist in different
  // bundles.
  private Entity getOwnedField(Entity bundle, String fieldName, boolean shouldExist) {
    Entity field = QueryOperations.getFirst(QueryOperations.query(((OwnedFieldBundleImpl) DnqUtils.getPersistentClassInstance(bundle, "OwnedFieldBundle")).getElements(bundle), "OwnedField", new PropertyEqual("name", fieldName)));
    ResponseUtil.assertExist("Owned field", field, fieldName, shouldExist);
    return field;
  }

  private UrlUtil.Url getUrl(Entity field) {
    // Builds the path admin/customfield/ownedFieldBundle/{bundle name}/{field name} from the
    // field's bundle link and its current name, so it reflects a rename made earlier in the same
    // request.
    return UrlUtil.getRestPathUri("admin", "customfield", "ownedFieldBundle").addPathElements(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(field, "bundle"), "name", String.class, null), PrimitiveAssociationSemantics.get(field, "name", String.class, null)).addQueryParameters();
  }

  // Returns true when the values differ, treating two nulls as equal: ("a", null) gives true,
  // (null, null) gives false.
  private static boolean nullSafeNotEquals(Object first, Object second) {
    return (first != null ? !(first.equals(second)) : first != second);
  }

  private static boolean nullSafeNotEqualsField(Object first, Object second) {
    return (first != null ? !(first.equals(second)) : first != second);
  }
}
