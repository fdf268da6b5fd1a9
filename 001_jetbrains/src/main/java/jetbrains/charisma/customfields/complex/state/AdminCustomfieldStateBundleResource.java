/*
 * Serves the state-bundle admin REST API: it lists and reads bundles and their states, creates
 * them, renames them, changes their settings and deletes them, all inside the transactional
 * resource filter. Each handler first requires a logged-in user. Reads then check that the bundle
 * is accessible, and writes check for admin or create-project permission. Entities are looked up
 * through getBundle and getState, whose shouldExist flag goes to ResponseUtil.assertExist. Those
 * lookups run with true before a read, change or delete, and with false on the target name before
 * a create or rename. Responses are built through ResponseUtil from the entity's REST URL.
 */
package jetbrains.charisma.customfields.complex.state;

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

import jetbrains.charisma.customfields.complex.common.FieldBundleImpl;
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
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.url.UrlUtil;

@Path("/admin/customfield/stateBundle")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
@ResourceFilters(TransactionalResourceFilter.class)
public class AdminCustomfieldStateBundleResource implements Resource {

  @GET
  public List<StateBundleRef> get() {
    IsLoggedInSecurityConstraint.check();
    // Loads every StatesBundle and keeps those whose Bundle read check passes for that entity.
    // Each survivor is wrapped in a StateBundleRef and copied into a fresh ArrayList.
    return ListSequence.<StateBundleRef>fromListWithValues(new ArrayList<StateBundleRef>(), Sequence.<Entity>fromIterable(QueryOperations.queryGetAll("StatesBundle")).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return ((BundleImpl) DnqUtils.getPersistentClassInstance(it, "Bundle")).isReadAccessible(it);
      }
    }).select(new ISelector<Entity, StateBundleRef>() {
      public StateBundleRef select(Entity state) {
        return new StateBundleRef(state);
      }
    }));
  }

  @GET
  @Path("/{bundleName}")
  public StateBundleBean get_BundleName(@PathParam("bundleName") final String bundleName) {
    IsLoggedInSecurityConstraint.check();
    RequireBundleIsAccessibleSecurityConstraint.check(bundleName);
    return new StateBundleBean(getBundle(bundleName, true));
  }

  @PUT
  @Consumes("application/xml")
  public Response put(final StateBundleBean bundleBean) {
    IsLoggedInSecurityConstraint.check();
    RequireAdminOrCreateProjectPermissionSecurityConstraint.check();

    String name = bundleBean.getName();
    // The returned entity is discarded; the call runs with shouldExist false only so that an
    // existing bundle with this name stops the request before anything is constructed.
    getBundle(name, false);

    final Entity bundle = StatesBundleImpl.constructor(name);
    // A mutable wrapper is used because the anonymous visitor cannot assign a local. States get
    // ordinals in list order, so three states in the bean get 0, 1 and 2.
    final Wrappers._int cnt = new Wrappers._int(0);
    ListSequence.fromList(bundleBean.getState()).visitAll(new IVisitor<StateBean>() {
      public void visit(StateBean stateBean) {
        final Entity state = StateImpl.constructor(bundle, stateBean.getValue(), cnt.value++);
        PrimitiveAssociationSemantics.set(state, "isResolved", stateBean.getIsResolved(), Boolean.class);
        PrimitiveAssociationSemantics.set(state, "description", stateBean.getDescription(), String.class);
        final Integer cInd = stateBean.getColorIndex();
        // A missing colorIndex is stored as 0 here, whereas the single-state PUT below leaves the
        // property unset.
        PrimitiveAssociationSemantics.set(state, "colorIndex", ((cInd == null ?
          0 :
          cInd
        )), Integer.class);
      }
    });
    return ResponseUtil.created(((StatesBundleImpl) DnqUtils.getPersistentClassInstance(bundle, "StatesBundle")).getRestUrl(bundle));
  }

  @POST
  @Path("/{bundleName}")
  public Response post_BundleName(@PathParam("bundleName") String bundleName,
                                  @QueryParam("newName") String newName) {
    IsLoggedInSecurityConstraint.check();
    RequireAdminOrCreateProjectPermissionSecurityConstraint.check();

    Entity bundle = getBundle(bundleName, true);

    // The bundle lookup comes first, so an unknown bundle is reported before a missing newName.
    ResponseUtil.isRequired("newName", newName);

    String oldName = (String) PrimitiveAssociationSemantics.get(bundle, "name", String.class, null);
    // Without this test, renaming to the current name would make getBundle(newName, false) find
    // this bundle itself and reject the request.
    if (isDifferent(newName, oldName)) {
      getBundle(newName, false);
      PrimitiveAssociationSemantics.set(bundle, "name", newName, String.class);
    }

    // oldName was read before the set, so the response carries both the previous and the new name.
    return ResponseUtil.updated(((StatesBundleImpl) DnqUtils.getPersistentClassInstance(bundle, "StatesBundle")).getRestUrl(bundle), oldName, newName);
  }

  @DELETE
  @Path("/{bundleName}")
  public Response delete_BundleName(@PathParam("bundleName") String bundleName) {
    IsLoggedInSecurityConstraint.check();
    RequireAdminOrCreateProjectPermissionSecurityConstraint.check();

    Entity bundle = getBundle(bundleName, true);
    return ResponseUtil.deleted(bundle);
  }

  @GET
  @Path("/{bundleName}/{stateName}")
  public StateBean get_BundleNameStateName(@PathParam("bundleName") String bundleName,
                                           @PathParam("stateName") String stateName) {
    IsLoggedInSecurityConstraint.check();
    RequireBundleIsAccessibleSecurityConstraint.check(bundleName);

    Entity bundle = getBundle(bundleName, true);
    return new StateBean(getState(bundle, stateName, true));
  }

  @PUT
  @Path("/{bundleName}/{stateName}")
  public Response put_BundleNameStateName(@PathParam("bundleName") String bundleName,
                                          @PathParam("stateName") String stateName,
                                          @QueryParam("isResolved") boolean isResolved,
                                          @QueryParam("description") String description,
                                          @QueryParam("colorIndex") Integer colorIndex) {
    IsLoggedInSecurityConstraint.check();
    RequireAdminOrCreateProjectPermissionSecurityConstraint.check();

    Entity bundle = getBundle(bundleName, true);

    // The duplicate check only searches this bundle's children, so the same state name may exist
    // in other bundles.
    getState(bundle, stateName, false);

    // The new state is placed after the existing ones: if the highest ordinal in the bundle is 4,
    // it gets 5. Because isResolved is a primitive boolean, an omitted query parameter arrives as
    // false.
    final Entity state = StateImpl.constructor(bundle, stateName, ((FieldBundleImpl) DnqUtils.getPersistentClassInstance(bundle, "FieldBundle")).getHighestOrdinal(bundle) + 1);
    PrimitiveAssociationSemantics.set(state, "isResolved", isResolved, Boolean.class);
    PrimitiveAssociationSemantics.set(state, "description", description, String.class);

    // When colorIndex is omitted, no color property is written at all.
    if (colorIndex != null) {
      PrimitiveAssociationSemantics.set(state, "colorIndex", colorIndex, Integer.class);
    }

    return ResponseUtil.created(getUrl(state));
  }

  @POST
  @Path("/{bundleName}/{stateName}")
  public Response post_BundleNameStateName(@PathParam("bundleName") final String bundleName,
                                           @PathParam("stateName") final String stateName,
                                           @QueryParam("newName") final String newName,
                                           @QueryParam("isResolved") Boolean isResolved,
                                           @QueryParam("localizedName") String localizedName,
                                           @QueryParam("description") String description,
                                           @QueryParam("colorIndex") Integer colorIndex) {
    IsLoggedInSecurityConstraint.check();
    RequireAdminOrCreateProjectPermissionSecurityConstraint.check();

    final Entity bundle = getBundle(bundleName, true);
    final Entity field = getState(bundle, stateName, true);

    // An empty localizedName counts as absent. The localizability check runs before any other
    // property is written in this request.
    if (localizedName != null && localizedName.length() > 0) {
      if (!((LocalizableFieldImpl) DnqUtils.getPersistentClassInstance(field, "LocalizableField")).canBeLocalized(field)) {
        throw new BadRequestException("Field is not localized");
      }
      PrimitiveAssociationSemantics.set(field, "localizedName", localizedName, String.class);
    }

    // A wrapper Boolean is used so that an omitted isResolved leaves the stored value unchanged,
    // unlike the PUT, which defaults it to false.
    if (isResolved != null) {
      PrimitiveAssociationSemantics.set(field, "isResolved", isResolved, Boolean.class);
    }
    if (description != null) {
      PrimitiveAssociationSemantics.set(field, "description", description, String.class);
    }

    final String oldName = (String) PrimitiveAssociationSemantics.get(field, "name", String.class, null);
    // An empty newName is ignored, like a null one. Only a real change is checked for a clash
    // among this bundle's states.
    if (newName != null && newName.length() > 0 && isDifferent(newName, oldName)) {
      getState(bundle, newName, false);

      PrimitiveAssociationSemantics.set(field, "name", newName, String.class);
    }

    if (colorIndex != null) {
      PrimitiveAssociationSemantics.set(field, "colorIndex", colorIndex, Integer.class);
    }

    // The URL is built after the rename, so it points at the state's current name.
    return ResponseUtil.updated(getUrl(field), oldName, newName);
  }

  @DELETE
  @Path("/{bundleName}/{stateName}")
  public Response delete_BundleNameStateName(@PathParam("bundleName") String bundleName,
                                             @PathParam("stateName") String stateName) {
    IsLoggedInSecurityConstraint.check();
    RequireAdminOrCreateProjectPermissionSecurityConstraint.check();

    // Both the bundle and the state must exist; the state is looked up only among that bundle's
    // children.
    return ResponseUtil.deleted(getState(getBundle(bundleName, true), stateName, true));
  }

  private Entity getBundle(String bundleName, boolean shouldExist) {
    // Takes the first StatesBundle with this exact name, so the result is null when none matches.
    Entity bundle = QueryOperations.getFirst(QueryOperations.query(null, "StatesBundle", new PropertyEqual("name", bundleName)));
    ResponseUtil.assertExist("State bundle", bundle, bundleName, shouldExist);
    return bundle;
  }

  private Entity getState(Entity bundle, String stateName, boolean shouldExist) {
    // Searches only the bundle's "children" link for a Field with this name, and casts the hit to
    // State.
    Entity field = DnqUtils.cast(QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.<Entity>getToMany(bundle, "children"), "Field", new PropertyEqual("name", stateName))), "State");
    ResponseUtil.assertExist("State", field, stateName, shouldExist);
    return field;
  }

  private UrlUtil.Url getUrl(Entity state) {
    // The path is admin/customfield/stateBundle/{bundle name}/{state name}, and the bundle name is
    // read through the state's "bundle" link. It therefore reflects the stored names, not the
    // request's path parameters.
    return UrlUtil.getRestPathUri("admin", "customfield", "stateBundle").
      addPathElements((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(state, "bundle"), "name", String.class, null),
        (String) PrimitiveAssociationSemantics.get(state, "name", String.class, null)
      ).
      addQueryParameters();
  }

  // null-safe inequality check
  private static boolean isDifferent(Object a, Object b) {
    // Examples: ("a", null) gives true, (null, null) gives false, and (null, "a") gives true.
    return a != null ? !a.equals(b) : a != b;
  }
}
