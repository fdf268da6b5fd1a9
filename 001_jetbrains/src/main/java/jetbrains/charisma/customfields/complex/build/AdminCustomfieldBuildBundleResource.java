/*
 * Exposes a REST resource under /admin/customfield/buildBundle for listing, creating, renaming and
 * deleting build bundles and the builds inside them. Each request runs inside the transactional
 * resource filter. Every method first requires a logged-in user. Reads of a single bundle also
 * require that the bundle is accessible, and every write requires admin or create-project
 * permission. Bundles are located by name through getBundle, and builds by name inside a bundle's
 * elements through getBuild. Both pass a shouldExist flag to ResponseUtil.assertExist, true when
 * the entity must be there and false before a name is taken for a new or renamed entity.
 */
package jetbrains.charisma.customfields.complex.build;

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

@Path("/admin/customfield/buildBundle")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
@ResourceFilters(value = {TransactionalResourceFilter.class})
public class AdminCustomfieldBuildBundleResource implements Resource {
  public AdminCustomfieldBuildBundleResource() {
  }

  @GET
  @Path("")
  public List<BuildBundleRef> get() {
    IsLoggedInSecurityConstraint.check();
    // Queries every BuildsBundle and keeps only those whose Bundle persistent class reports them
    // read-accessible. Each one left is wrapped in a BuildBundleRef and the results are copied
    // into a new ArrayList, so the result is empty when none pass.
    return ListSequence.fromListWithValues(new ArrayList<BuildBundleRef>(), Sequence.fromIterable(QueryOperations.<Entity>queryGetAll("BuildsBundle")).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return ((BundleImpl) DnqUtils.getPersistentClassInstance(it, "Bundle")).isReadAccessible(it);
      }
    }).select(new ISelector<Entity, BuildBundleRef>() {
      public BuildBundleRef select(Entity it) {
        return new BuildBundleRef(it);
      }
    }));
  }

  @GET
  @Path("/{bundleName}")
  public BuildBundleBean get_BundleName(@PathParam("bundleName") final String bundleName) {
    IsLoggedInSecurityConstraint.check();
    RequireBundleIsAccessibleSecurityConstraint.check(bundleName);
    return new BuildBundleBean(getBundle(bundleName, true));
  }

  @PUT
  @Path("")
  @Consumes("application/xml")
  public Response put(final BuildBundleBean bundleBean) {
    IsLoggedInSecurityConstraint.check();
    RequireAdminOrCreateProjectPermissionSecurityConstraint.check();
    // The lookup runs with shouldExist false for the name the new bundle will take. The entity it
    // returns is not used.
    getBundle(bundleBean.getName(), false);
    final Entity newBundle = BuildsBundleImpl.constructor(bundleBean.getName());
    // A mutable counter is needed because the anonymous visitor cannot assign a local variable.
    // Builds receive ordinals in list order, so three builds get 0, 1 and 2.
    final Wrappers._int cnt = new Wrappers._int(0);
    ListSequence.fromList(bundleBean.getBuild()).visitAll(new IVisitor<BuildBean>() {
      public void visit(BuildBean buildBean) {
        Entity build = BuildImpl.constructor(cnt.value++, buildBean.getValue(), newBundle);
        PrimitiveAssociationSemantics.set(build, "assembleDate", buildBean.getAssembleDate());
        PrimitiveAssociationSemantics.set(build, "description", buildBean.getDescription(), String.class);
        Integer colorIndexValue = buildBean.getColorIndex();
        // A missing colorIndex is stored as 0 here, whereas the single-build PUT leaves it unset.
        PrimitiveAssociationSemantics.set(build, "colorIndex", (colorIndexValue == null ? 0 : colorIndexValue), Integer.class);
      }
    });
    return ResponseUtil.created(((BuildsBundleImpl) DnqUtils.getPersistentClassInstance(newBundle, "BuildsBundle")).getRestUrl(newBundle));
  }

  @POST
  @Path("/{bundleName}")
  public Response post_BundleName(@PathParam("bundleName") final String bundleName, @QueryParam("newName") final String newName) {
    IsLoggedInSecurityConstraint.check();
    RequireAdminOrCreateProjectPermissionSecurityConstraint.check();
    Entity bundle = getBundle(bundleName, true);
    ResponseUtil.isRequired("newName", newName);
    String oldName = PrimitiveAssociationSemantics.get(bundle, "name", String.class, null);
    // A rename happens only when the names differ. A null newName would already have been stopped
    // by isRequired. The updated response carries oldName and newName even when they are equal and
    // nothing changed.
    if (differs(newName, oldName)) {
      // Only when the name changes is it checked against existing bundles, so renaming a bundle to
      // its own name does not fail.
      getBundle(newName, false);
      PrimitiveAssociationSemantics.set(bundle, "name", newName, String.class);
    }
    return ResponseUtil.updated(((BuildsBundleImpl) DnqUtils.getPersistentClassInstance(bundle, "BuildsBundle")).getRestUrl(bundle), oldName, newName);
  }

  @DELETE
  @Path("/{bundleName}")
  public Response delete_BundleName(@PathParam("bundleName") final String bundleName) {
    IsLoggedInSecurityConstraint.check();
    RequireAdminOrCreateProjectPermissionSecurityConstraint.check();
    return ResponseUtil.deleted(getBundle(bundleName, true));
  }

  @GET
  @Path("/{bundleName}/{buildName}")
  public BuildBean get_BundleNameBuildName(@PathParam("bundleName") String bundleName, @PathParam("buildName") String buildName) {
    IsLoggedInSecurityConstraint.check();
    RequireBundleIsAccessibleSecurityConstraint.check(bundleName);
    return new BuildBean(getBuild(getBundle(bundleName, true), buildName, true));
  }

  @PUT
  @Path("/{bundleName}/{buildName}")
  public Response put_BundleNameBuildName(@PathParam("bundleName") String bundleName, @PathParam("buildName") String buildName, @QueryParam("description") String description, @QueryParam("colorIndex") Integer colorIndex, @QueryParam("assembleDate") Long assembleDate) {
    IsLoggedInSecurityConstraint.check();
    RequireAdminOrCreateProjectPermissionSecurityConstraint.check();
    Entity bundle = getBundle(bundleName, true);
    // Checks that the bundle holds no build with this name yet; the returned entity is ignored.
    getBuild(bundle, buildName, false);
    // The new build's ordinal is the current number of the bundle's children. A bundle with 4
    // builds gives the new one ordinal 4, which places it after the existing ones.
    Entity build = BuildImpl.constructor((int) AssociationSemantics.getToManySize(bundle, "children"), buildName, bundle);
    PrimitiveAssociationSemantics.set(build, "assembleDate", assembleDate);
    PrimitiveAssociationSemantics.set(build, "description", description, String.class);
    if (colorIndex != null) {
      PrimitiveAssociationSemantics.set(build, "colorIndex", colorIndex, Integer.class);
    }
    return ResponseUtil.created(getUrl(build));
  }

  @POST
  @Path("/{bundleName}/{buildName}")
  public Response post_BundleNameBuildName(@PathParam("bundleName") String bundleName, @PathParam("buildName") String buildName, @QueryParam("newName") String newName, @QueryParam("description") String description, @QueryParam("colorIndex") Integer colorIndex, @QueryParam("assembleDate") Long assembleDate) {
    IsLoggedInSecurityConstraint.check();
    RequireAdminOrCreateProjectPermissionSecurityConstraint.check();
    Entity bundle = getBundle(bundleName, true);
    Entity field = getBuild(bundle, buildName, true);
    // The comparison of assembleDate against null decides whether the query parameter replaces the
    // stored date.
    if (DateTimeOperations.compare(assembleDate, CompareType.NE, null, DateTimeFieldType.millisOfSecond())) {
      PrimitiveAssociationSemantics.set(field, "assembleDate", assembleDate);
    }
    String oldName = PrimitiveAssociationSemantics.get(field, "name", String.class, null);
    // A null or empty newName leaves the name alone. For example, newName "" with oldName "1.0"
    // skips the rename, yet newName is still passed to ResponseUtil.updated.
    if (newName != null && newName.length() > 0 && differsNullSafe(oldName, newName)) {
      // Checks the target name against the other builds in the same bundle only, so two bundles
      // may each hold a build with the same name.
      getBuild(bundle, newName, false);
      PrimitiveAssociationSemantics.set(field, "name", newName, String.class);
    }
    // Description and colorIndex are changed only when supplied. An empty description string
    // counts as supplied and overwrites the stored text.
    if (description != null) {
      PrimitiveAssociationSemantics.set(field, "description", description, String.class);
    }
    if (colorIndex != null) {
      PrimitiveAssociationSemantics.set(field, "colorIndex", colorIndex, Integer.class);
    }
    return ResponseUtil.updated(getUrl(field), oldName, newName);
  }

  @DELETE
  @Path("/{bundleName}/{buildName}")
  public Response delete_BundleNameBuildName(@PathParam("bundleName") String bundleName, @PathParam("buildName") String buildName) {
    IsLoggedInSecurityConstraint.check();
    RequireAdminOrCreateProjectPermissionSecurityConstraint.check();
    return ResponseUtil.deleted(getBuild(getBundle(bundleName, true), buildName, true));
  }

  private Entity getBuild(Entity bundle, String buildName, boolean shouldExist) {
    // The search is limited to this bundle's elements of type Build whose name property equals
    // buildName. getFirst returns a single match, or null when there is none.
    Entity field = QueryOperations.getFirst(QueryOperations.<Entity>query(((BuildsBundleImpl) DnqUtils.getPersistentClassInstance(bundle, "BuildsBundle")).getElements(bundle), "Build", new PropertyEqual("name", buildName)));
    ResponseUtil.assertExist("Build", field, buildName, shouldExist);
    return field;
  }

  private UrlUtil.Url getUrl(Entity build) {
    // Builds a path of the form admin/customfield/buildBundle/{bundle name}/{build name}. The
    // bundle name is read through the build's bundle link, so it reflects any rename made earlier
    // in the transaction.
    return UrlUtil.getRestPathUri("admin", "customfield", "buildBundle").addPathElements(PrimitiveAssociationSemantics.get(AssociationSemantics.<Entity>getToOne(build, "bundle"), "name", String.class, null), PrimitiveAssociationSemantics.get(build, "name", String.class, null)).addQueryParameters();
  }

  private Entity getBundle(String bundleName, boolean shouldExist) {
    // The query passes a null first argument and searches all BuildsBundle entities by their name
    // property.
    Entity bundle = QueryOperations.getFirst(QueryOperations.<Entity>query(null, "BuildsBundle", new PropertyEqual("name", bundleName)));
    ResponseUtil.assertExist("Build bundle", bundle, bundleName, shouldExist);
    return bundle;
  }

  // Null-safe inequality check
  private static boolean differs(Object left, Object right) {
    // Two nulls count as equal. With left null and right "x" the result is true, and with "a" and
    // "a" it is false.
    return ((left != null) ? !left.equals(right) : left != right);
  }

  private static boolean differsNullSafe(Object left, Object right) {
    // Gives the same results as differs: null and null are not different, while "1.0" and "1.1"
    // are.
    return ((left != null) ? !left.equals(right) : left != right);
  }
}
