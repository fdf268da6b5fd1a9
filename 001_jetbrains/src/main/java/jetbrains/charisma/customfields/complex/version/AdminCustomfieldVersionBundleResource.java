/*
 * REST endpoints under /admin/customfield/versionBundle list, read, create, rename and delete
 * version bundles and the versions inside them, with each request run through the transactional
 * resource filter. Every endpoint first requires a logged-in user. Reads then check that the
 * bundle is accessible, while writes require admin or create-project permission. All lookups go
 * through getBundle and getVersion, which find an entity by name and pass ResponseUtil.assertExist
 * whether it should exist, so creates and renames refuse taken names and everything else requires
 * the named entity. Writes answer through ResponseUtil.created, updated or deleted with the
 * entity's REST URL.
 */
package jetbrains.charisma.customfields.complex.version;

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

import jetbrains.charisma.customfields.complex.common.RequireBundleIsAccessibleSecurityConstraint;
import jetbrains.charisma.persistence.customfields.BundleImpl;
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint;
import jetbrains.charisma.smartadmin.rest.RequireAdminOrCreateProjectPermissionSecurityConstraint;
import jetbrains.charisma.smartadmin.rest.ResponseUtil;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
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

import org.joda.time.DateTimeFieldType;

import webr.framework.url.UrlUtil;

@Path("/admin/customfield/versionBundle")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
@ResourceFilters(value = TransactionalResourceFilter.class)
public class AdminCustomfieldVersionBundleResource implements Resource {
  @Path("")
  @GET
  public List<ProjectVersionBundleRef> get() {
    IsLoggedInSecurityConstraint.check();
    // Bundles the caller cannot read are filtered out by BundleImpl.isReadAccessible, so they are
    // left out of the list rather than causing an error.
    return ListSequence.fromListWithValues(new ArrayList<ProjectVersionBundleRef>(), Sequence.fromIterable(QueryOperations.queryGetAll("ProjectVersionsBundle")).where(new IWhereFilter<Entity>() {
      @Override
      public boolean accept(Entity it) {
        return ((BundleImpl) DnqUtils.getPersistentClassInstance(it, "Bundle")).isReadAccessible(it);
      }
    }).select(new ISelector<Entity, ProjectVersionBundleRef>() {
      @Override
      public ProjectVersionBundleRef select(Entity it) {
        return new ProjectVersionBundleRef(it);
      }
    }));
  }

  @Path("/{bundleName}")
  @GET
  public ProjectVersionBundleBean get_BundleName(@PathParam("bundleName") String bundleName) {
    IsLoggedInSecurityConstraint.check();
    RequireBundleIsAccessibleSecurityConstraint.check(bundleName);
    return new ProjectVersionBundleBean(getBundle(bundleName, true));
  }

  @Path("")
  @PUT
  @Consumes("application/xml")
  public Response put(ProjectVersionBundleBean bundleBean) {
    IsLoggedInSecurityConstraint.check();
    RequireAdminOrCreateProjectPermissionSecurityConstraint.check();

    String bundleName = bundleBean.getName();
    // the bundle is created below, so a bundle with this name must not exist yet
    getBundle(bundleName, false);

    // The bundle is created only after the name check above, so a taken name stops the request
    // before anything is written.
    final jetbrains.exodus.entitystore.Entity createdBundle = ProjectVersionsBundleImpl.constructor(bundleName);

    // The counter is wrapped because the anonymous visitor cannot assign a local variable; it
    // numbers versions in the bean's list order, so the first gets index 0, the second 1, and so
    // on.
    final Wrappers._int cnt = new Wrappers._int(0);
    ListSequence.fromList(bundleBean.getVersion()).visitAll(new IVisitor<ProjectVersionBean>() {
      @Override
      public void visit(ProjectVersionBean it) {
        jetbrains.exodus.entitystore.Entity version = ProjectVersionImpl.constructor(cnt.value++, it.getValue(), createdBundle);
        PrimitiveAssociationSemantics.set(version, "description", it.getDescription(), String.class);
        PrimitiveAssociationSemantics.set(version, "releaseDate", it.getReleaseDate());
        PrimitiveAssociationSemantics.set(version, "released", Boolean.valueOf(it.getReleased()), Boolean.class);
        PrimitiveAssociationSemantics.set(version, "archived", Boolean.valueOf(it.getArchived()), Boolean.class);
        // Here colorIndex is written even when the bean has none, unlike the single-version PUT
        // below, which skips a null color.
        PrimitiveAssociationSemantics.set(version, "colorIndex", it.getColorIndex(), Integer.class);
      }
    });

    return ResponseUtil.created(((ProjectVersionsBundleImpl) DnqUtils.getPersistentClassInstance(createdBundle, "ProjectVersionsBundle")).getRestUrl(createdBundle));
  }

  @Path("/{bundleName}")
  @POST
  public Response post_BundleName(@PathParam("bundleName") String bundleName, @QueryParam("newName") String newName) {
    IsLoggedInSecurityConstraint.check();
    RequireAdminOrCreateProjectPermissionSecurityConstraint.check();

    // the bundle must exist
    jetbrains.exodus.entitystore.Entity bundle = getBundle(bundleName, true);
    // The newName check runs after the bundle lookup, so a request with a missing bundle and no
    // newName reports the bundle first.
    ResponseUtil.isRequired("newName", newName);
    String oldName = PrimitiveAssociationSemantics.get(bundle, "name", String.class, null);
    // An unchanged name skips the uniqueness lookup, which would otherwise find this same bundle
    // under newName and reject the request.
    if (notEqualBundleName(newName, oldName)) {
      // a bundle with the new name must not exist
      getBundle(newName, false);
      PrimitiveAssociationSemantics.set(bundle, "name", newName, String.class);
    }
    // Old and new names are reported even when no rename happened.
    return ResponseUtil.updated(((ProjectVersionsBundleImpl) DnqUtils.getPersistentClassInstance(bundle, "ProjectVersionsBundle")).getRestUrl(bundle), oldName, newName);
  }

  @Path("/{bundleName}")
  @DELETE
  public Response delete_BundleName(@PathParam("bundleName") String bundleName) {
    IsLoggedInSecurityConstraint.check();
    RequireAdminOrCreateProjectPermissionSecurityConstraint.check();
    return ResponseUtil.deleted(getBundle(bundleName, true));
  }

  @Path("/{bundleName}/{versionName}")
  @GET
  public ProjectVersionBean get_BundleNameVersionName(@PathParam("bundleName") String bundleName, @PathParam("versionName") String versionName) {
    IsLoggedInSecurityConstraint.check();
    RequireBundleIsAccessibleSecurityConstraint.check(bundleName);
    return new ProjectVersionBean(getVersion(getBundle(bundleName, true), versionName, true));
  }

  @Path("/{bundleName}/{versionName}")
  @PUT
  public Response put_BundleNameVersionName(@PathParam("bundleName") String bundleName, @PathParam("versionName") String versionName, @QueryParam("description") String description, @QueryParam("colorIndex") Integer colorIndex, @QueryParam("releaseDate") Long releaseDate, @QueryParam("released") boolean released, @QueryParam("archived") boolean archived) {
    IsLoggedInSecurityConstraint.check();
    RequireAdminOrCreateProjectPermissionSecurityConstraint.check();

    // the bundle must exist
    jetbrains.exodus.entitystore.Entity bundle = getBundle(bundleName, true);
    // a version with this name must not exist
    getVersion(bundle, versionName, false);

    // The new version's index is the bundle's current child count, so a bundle holding 3 versions
    // (indices 0 to 2) gets index 3, appending it at the end.
    int versionIndex = (int) AssociationSemantics.getToManySize(bundle, "children");

    jetbrains.exodus.entitystore.Entity newVersion = ProjectVersionImpl.constructor(versionIndex, versionName, bundle);

    PrimitiveAssociationSemantics.set(newVersion, "description", description, String.class);
    PrimitiveAssociationSemantics.set(newVersion, "releaseDate", releaseDate);
    // released and archived are primitive boolean query parameters, so an omitted one arrives as
    // false and is stored as false.
    PrimitiveAssociationSemantics.set(newVersion, "released", Boolean.valueOf(released), Boolean.class);
    PrimitiveAssociationSemantics.set(newVersion, "archived", Boolean.valueOf(archived), Boolean.class);
    // An omitted colorIndex leaves the new version's color unset instead of storing null.
    if (colorIndex != null) {
      PrimitiveAssociationSemantics.set(newVersion, "colorIndex", colorIndex, Integer.class);
    }

    return ResponseUtil.created(getUrl(newVersion));
  }

  @Path("/{bundleName}/{versionName}")
  @POST
  public Response post_BundleNameVersionName(@PathParam("bundleName") String bundleName, @PathParam("versionName") String versionName, @QueryParam("newName") String newName, @QueryParam("description") String description, @QueryParam("colorIndex") Integer colorIndex, @QueryParam("releaseDate") Long releaseDate, @QueryParam("released") Boolean released, @QueryParam("archived") Boolean archived) {
    IsLoggedInSecurityConstraint.check();
    RequireAdminOrCreateProjectPermissionSecurityConstraint.check();

    // the bundle must exist
    jetbrains.exodus.entitystore.Entity bundle = getBundle(bundleName, true);
    // The version must exist inside this bundle; the same version name in another bundle does not
    // match.
    jetbrains.exodus.entitystore.Entity version = getVersion(bundle, versionName, true);

    // check description
    if (description != null && description.length() > 0) {
      // An empty description counts as omitted, so this endpoint cannot clear a description.
      PrimitiveAssociationSemantics.set(version, "description", description, String.class);
    }
    if (DateTimeOperations.compare(releaseDate, CompareType.NE, null, DateTimeFieldType.millisOfSecond())) {
      PrimitiveAssociationSemantics.set(version, "releaseDate", releaseDate);
    }
    // Boxed Booleans let an omitted flag keep its stored value here, whereas the PUT above turns
    // an omitted flag into false.
    if (released != null) {
      PrimitiveAssociationSemantics.set(version, "released", released, Boolean.class);
    }
    if (archived != null) {
      PrimitiveAssociationSemantics.set(version, "archived", archived, Boolean.class);
    }

    if (colorIndex != null) {
      PrimitiveAssociationSemantics.set(version, "colorIndex", colorIndex, Integer.class);
    }

    String oldName = PrimitiveAssociationSemantics.get(version, "name", String.class, null);
    // A null or empty newName means no rename. Renaming to the current name skips the uniqueness
    // lookup, which would otherwise find this version itself.
    if (newName != null && newName.length() > 0 && notEqualVersionName(newName, oldName)) {
      // a version with the new name must not exist
      getVersion(bundle, newName, false);
      PrimitiveAssociationSemantics.set(version, "name", newName, String.class);
    }
    // getUrl reads the stored names, so after a rename the URL already holds the new version name.
    return ResponseUtil.updated(getUrl(version), oldName, newName);
  }

  @Path("/{bundleName}/{versionName}")
  @DELETE
  public Response delete_BundleNameVersionName(@PathParam("bundleName") String bundleName, @PathParam("versionName") String versionName) {
    IsLoggedInSecurityConstraint.check();
    RequireAdminOrCreateProjectPermissionSecurityConstraint.check();
    return ResponseUtil.deleted(getVersion(getBundle(bundleName, true), versionName, true));
  }

  // Takes the first bundle whose name property equals bundleName, which is null when none matches.
  // shouldExist tells assertExist whether that bundle is required or forbidden.
  private jetbrains.exodus.entitystore.Entity getBundle(String bundleName, boolean shouldExist) {
    jetbrains.exodus.entitystore.Entity bundle = QueryOperations.getFirst(QueryOperations.query(null, "ProjectVersionsBundle", new PropertyEqual("name", bundleName)));
    ResponseUtil.assertExist("Version bundle", bundle, bundleName, shouldExist);
    return bundle;
  }

  private jetbrains.exodus.entitystore.Entity getVersion(jetbrains.exodus.entitystore.Entity bundle, String versionName, boolean shouldExist) {
    // Only the bundle's own children are searched, matching type Field by name, and the result is
    // cast to ProjectVersion before the existence check.
    jetbrains.exodus.entitystore.Entity field = DnqUtils.cast(QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(bundle, "children"), "Field", new PropertyEqual("name", versionName))), "ProjectVersion");
    ResponseUtil.assertExist("Version", field, versionName, shouldExist);
    return field;
  }

  private UrlUtil.Url getUrl(jetbrains.exodus.entitystore.Entity version) {
    // Builds versionBundle/{bundle name}/{version name} from the stored properties, following the
    // version's bundle link for the first element.
    return UrlUtil.getRestPathUri("admin", "customfield", "versionBundle").addPathElements(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(version, "bundle"), "name", String.class, null), PrimitiveAssociationSemantics.get(version, "name", String.class, null)).addQueryParameters();
  }

  private static boolean notEqualBundleName(Object e1, Object e2) {
    // Null-safe inequality: two nulls count as equal, while null against "v1" or "v1" against "v2"
    // counts as different.
    return (e1 != null ? !e1.equals(e2) : e1 != e2);
  }

  private static boolean notEqualVersionName(Object e1, Object e2) {
    // Same null-safe rule as notEqualBundleName, applied to version names.
    return (e1 != null ? !e1.equals(e2) : e1 != e2);
  }
}
