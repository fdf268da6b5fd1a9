/*
 * A REST resource under /admin/customfield/bundle that lists, reads, creates, renames and deletes
 * enumeration bundles and the values inside them. Each handler first requires a logged-in user.
 * Reads then require access to the named bundle, and writes require admin or create-project
 * permission. Entities are resolved by name through getBundle and getField. Their shouldExist flag
 * makes ResponseUtil.assertExist demand that the name is present for lookups, or absent for new
 * names and rename targets. Every request passes through TransactionalResourceFilter.
 */
package jetbrains.charisma.customfields.complex.enumeration;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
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

import jetbrains.charisma.customfields.complex.common.LocalizableFieldImpl;
import jetbrains.charisma.customfields.complex.common.RequireBundleIsAccessibleSecurityConstraint;
import jetbrains.charisma.persistence.customfields.BundleImpl;
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint;
import jetbrains.charisma.smartadmin.rest.RequireAdminOrCreateProjectPermissionSecurityConstraint;
import jetbrains.charisma.smartadmin.rest.ResponseUtil;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.runtime.TransactionalResourceFilter;
import jetbrains.mps.webr.rpc.rest.runtime.BadRequestException;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.url.UrlUtil;

@Path("/admin/customfield/bundle")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
@ResourceFilters({TransactionalResourceFilter.class})
public class AdminCustomfieldBundleResource implements Resource {
  public AdminCustomfieldBundleResource() {
  }

  @GET
  public List<EnumFieldBundleRef> get() {
    IsLoggedInSecurityConstraint.check();
    // Keeps only the EnumFieldsBundle entities whose Bundle persistent class reports read access,
    // and wraps each one in a reference bean. When no bundle is stored, or none is readable, the
    // result is an empty list.
    return ListSequence.fromListWithValues(new ArrayList<EnumFieldBundleRef>(), Sequence.fromIterable(QueryOperations.queryGetAll("EnumFieldsBundle")).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return ((BundleImpl) DnqUtils.getPersistentClassInstance(it, "Bundle")).isReadAccessible(it);
      }
    }).select(new ISelector<Entity, EnumFieldBundleRef>() {
      public EnumFieldBundleRef select(Entity it) {
        return new EnumFieldBundleRef(it);
      }
    }));
  }

  @GET
  @Path("/{bundleName}")
  public EnumFieldBundleBean get_BundleName(@PathParam("bundleName") String bundleName) {
    IsLoggedInSecurityConstraint.check();
    RequireBundleIsAccessibleSecurityConstraint.check(bundleName);
    // The bundle must exist. This is asserted only after the accessibility check has passed.
    return new EnumFieldBundleBean(getBundle(bundleName, true));
  }

  @PUT
  @Consumes("application/xml")
  public Response put(final EnumFieldBundleBean bundle) {
    IsLoggedInSecurityConstraint.check();
    RequireAdminOrCreateProjectPermissionSecurityConstraint.check();
    // Called only for its assertion. With shouldExist false, it rejects a bundle name that is
    // already taken before any entity is created.
    getBundle(bundle.getName(), false);
    final Entity enumBundle = EnumFieldsBundleImpl.constructor(bundle.getName());
    // A mutable counter captured by the visitor, so values get ordinals in the order they arrive:
    // a bean with three values stores ordinals 0, 1 and 2.
    final Wrappers._int cnt = new Wrappers._int(0);
    ListSequence.fromList(bundle.getValue()).visitAll(new IVisitor<EnumFieldBean>() {
      public void visit(EnumFieldBean it) {
        Entity field = EnumFieldImpl.constructor(cnt.value++, it.getValue(), enumBundle);
        PrimitiveAssociationSemantics.set(field, "description", it.getDescription(), String.class);
        // A missing colorIndex is stored as 0 rather than left unset.
        PrimitiveAssociationSemantics.set(field, "colorIndex", it.getColorIndex() != null ? ((int) it.getColorIndex()) : 0, Integer.class);
      }
    });
    // The Created response carries the URL from EnumFieldsBundleImpl.getRestUrl, which is
    // /admin/customfield/bundle/<name>.
    return ResponseUtil.created(((EnumFieldsBundleImpl) DnqUtils.getPersistentClassInstance(enumBundle, "EnumFieldsBundle")).getRestUrl(enumBundle));
  }

  @POST
  @Path("/{bundleName}")
  public Response post_BundleName(@PathParam("bundleName") String bundleName, @QueryParam("newName") String newName) {
    IsLoggedInSecurityConstraint.check();
    RequireAdminOrCreateProjectPermissionSecurityConstraint.check();
    Entity bundle = getBundle(bundleName, true);
    // The bundle must exist before newName is checked as required.
    ResponseUtil.isRequired("newName", newName);
    String oldName = (String) PrimitiveAssociationSemantics.get(bundle, "name", String.class, null);
    // When the new name equals the current one, the uniqueness check is skipped. Otherwise
    // getBundle(newName, false) would find the bundle itself and reject the request.
    if (neq_51m1d1_a0f0d(newName, oldName)) {
      getBundle(newName, false);
      PrimitiveAssociationSemantics.set(bundle, "name", newName, String.class);
    }
    // Both names are reported even when no rename happened, in which case they are equal.
    return ResponseUtil.updated(((EnumFieldsBundleImpl) DnqUtils.getPersistentClassInstance(bundle, "EnumFieldsBundle")).getRestUrl(bundle), oldName, newName);
  }

  @DELETE
  @Path("/{bundleName}")
  public Response delete_BundleName(@PathParam("bundleName") String bundleName) {
    IsLoggedInSecurityConstraint.check();
    RequireAdminOrCreateProjectPermissionSecurityConstraint.check();
    // The bundle must exist. The entity itself is handed to ResponseUtil.deleted.
    return ResponseUtil.deleted(getBundle(bundleName, true));
  }

  @GET
  @Path("/{bundleName}/{fieldValue}")
  public EnumFieldBean get_BundleNameFieldValue(@PathParam("bundleName") String bundleName, @PathParam("fieldValue") String fieldValue) {
    IsLoggedInSecurityConstraint.check();
    RequireBundleIsAccessibleSecurityConstraint.check(bundleName);
    // The bundle is resolved first. The value is then searched only among that bundle's children,
    // and both must exist.
    return new EnumFieldBean(getField(getBundle(bundleName, true), fieldValue, true));
  }

  @PUT
  @Path("/{bundleName}/{fieldValue}")
  @Consumes({"application/xml", "text/plain"})
  public Response put_BundleNameFieldValue(@PathParam("bundleName") String bundleName, @PathParam("fieldValue") String fieldValue, @QueryParam("description") String description, @QueryParam("colorIndex") Integer colorIndex) {
    IsLoggedInSecurityConstraint.check();
    RequireAdminOrCreateProjectPermissionSecurityConstraint.check();
    Entity bundle = getBundle(bundleName, true);
    // Rejects a value name that is already present in this bundle.
    getField(bundle, fieldValue, false);
    // The ordinal is the current child count, so the value is appended after existing ones: a
    // bundle holding 4 values gives the new one ordinal 4.
    Entity field = EnumFieldImpl.constructor(((int) AssociationSemantics.getToManySize(bundle, "children")), fieldValue, bundle);
    PrimitiveAssociationSemantics.set(field, "description", description, String.class);
    PrimitiveAssociationSemantics.set(field, "colorIndex", (colorIndex != null ? colorIndex : 0), Integer.class);
    return ResponseUtil.created(getUrl(field));
  }

  @POST
  @Path("/{bundleName}/{fieldValue}")
  public Response post_BundleNameFieldValue(@PathParam("bundleName") String bundleName, @PathParam("fieldValue") String fieldValue, @QueryParam("newValue") String newValue, @QueryParam("description") String description, @QueryParam("localizedName") String localizedName, @QueryParam("colorIndex") Integer colorIndex) {
    IsLoggedInSecurityConstraint.check();
    RequireAdminOrCreateProjectPermissionSecurityConstraint.check();
    Entity bundle = getBundle(bundleName, true);
    Entity field = getField(bundle, fieldValue, true);
    // An empty localizedName counts as absent. A non-empty one is accepted only when the field's
    // LocalizableField class says it can be localized, and otherwise the request fails as a bad
    // request.
    if (localizedName != null && localizedName.length() > 0) {
      if (!((LocalizableFieldImpl) DnqUtils.getPersistentClassInstance(field, "LocalizableField")).canBeLocalized(field)) {
        throw new BadRequestException("Field can't be localized");
      }
      PrimitiveAssociationSemantics.set(field, "localizedName", localizedName, String.class);
    }
    // Description and colorIndex change only when supplied. An empty description is still stored,
    // because only null is skipped.
    if (description != null) {
      PrimitiveAssociationSemantics.set(field, "description", description, String.class);
    }
    if (colorIndex != null) {
      PrimitiveAssociationSemantics.set(field, "colorIndex", colorIndex, Integer.class);
    }
    String oldValue = (String) PrimitiveAssociationSemantics.get(field, "name", String.class, null);
    // A rename needs a non-empty newValue that differs from the current name. The target name must
    // be free within the same bundle.
    if (newValue != null && newValue.length() > 0 && neq_51m1d1_a0a8a7(newValue, oldValue)) {
      getField(bundle, newValue, false);
      PrimitiveAssociationSemantics.set(field, "name", newValue, String.class);
    }
    // newValue is reported as received, so it is null when the caller asked for no rename.
    return ResponseUtil.updated(getUrl(field), oldValue, newValue);
  }

  @DELETE
  @Path("/{bundleName}/{fieldValue}")
  public Response delete_BundleNameFieldValue(@PathParam("bundleName") String bundleName, @PathParam("fieldValue") String fieldValue) {
    IsLoggedInSecurityConstraint.check();
    RequireAdminOrCreateProjectPermissionSecurityConstraint.check();
    return ResponseUtil.deleted(getField(getBundle(bundleName, true), fieldValue, true));
  }

  private Entity getBundle(String bundleName, boolean shouldExist) {
    // An exact name match. The first hit, or null when none exists, is handed to the assertion
    // below.
    Entity bundle = QueryOperations.getFirst(QueryOperations.query(null, "EnumFieldsBundle", new PropertyEqual("name", bundleName)));
    // With shouldExist true, an absent bundle is rejected. With false, a present one is rejected.
    ResponseUtil.assertExist("Enum bundle", bundle, bundleName, shouldExist);
    return bundle;
  }

  private Entity getField(Entity bundle, String fieldValue, boolean shouldExist) {
    // The search covers only this bundle's children, so the same value name may exist in other
    // bundles. The match is cast to EnumField.
    Entity field = DnqUtils.cast(QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(bundle, "children"), "Field", new PropertyEqual("name", fieldValue))), "EnumField");
    ResponseUtil.assertExist("Enum bundle value", field, fieldValue, shouldExist);
    return field;
  }

  private UrlUtil.Url getUrl(Entity field) {
    // Builds /admin/customfield/bundle/<bundle name>/<value name> with no query parameters, taking
    // the bundle name through the field's bundle link.
    return UrlUtil.getRestPathUri(new String[]{"admin", "customfield", "bundle"}).addPathElements(new String[]{(String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(field, "bundle"), "name", String.class, null), (String) PrimitiveAssociationSemantics.get(field, "name", String.class, null)}).addQueryParameters(new QueryParameter[0]);
  }

  // A null-safe inequality: two nulls count as equal, and null against a non-null value counts as
  // different.
  private static boolean neq_51m1d1_a0f0d(Object a, Object b) {
    return !(a != null ? a.equals(b) : a == b);
  }

  // The same null-safe inequality, used when renaming a value.
  private static boolean neq_51m1d1_a0a8a7(Object a, Object b) {
    return !(a != null ? a.equals(b) : a == b);
  }
}
