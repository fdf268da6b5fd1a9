/*
 * Serves the REST settings of one project's agile board: reading, creating, changing and deleting
 * the agile entity, its columns, sprints list, swimlanes and backlog order. Each instance holds
 * the project's agile entity, which may be null, and the project short name, both fixed at
 * construction. Every endpoint runs its access checks first, then works on the agile through the
 * `AgileImpl` wrapper from `DnqUtils.getPersistentClassInstance`. Board columns are the values of
 * the bundle behind the agile's `stateField` custom field, so column endpoints resolve a column
 * name to such a value. Writing endpoints call `intermediateCommit` on the current transient
 * session after their changes and before building the response.
 */
package jetbrains.youtrack.agile.common.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.sun.jersey.spi.container.ResourceFilters;

import java.util.List;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import jetbrains.charisma.customfields.complex.common.BundleProjectCustomFieldImpl;
import jetbrains.charisma.customfields.complex.common.FieldBundleImpl;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.customfields.BundleImpl;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.rest.IsIssueAccessibleSecurityConstraint;
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint;
import jetbrains.charisma.rest.UrlUtilExt;
import jetbrains.charisma.restInternal.IsFolderUpdatableSecurityConstraint;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.runtime.ForbiddenException;
import jetbrains.mps.webr.rpc.rest.runtime.RESTAlreadyExistsException;
import jetbrains.mps.webr.rpc.rest.runtime.RESTNotFoundException;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.mps.webr.rpc.rest.runtime.TransactionalResourceFilter;
import jetbrains.mps.webr.rpc.rest.runtime.Transformer;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.stateless.template.runtime.BaseTemplate;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.components.BundleComboDataModel;
import jetbrains.youtrack.agile.common.components.ComboOption;
import jetbrains.youtrack.agile.common.persistence.AgileImpl;
import jetbrains.youtrack.agile.common.persistence.AgileUserProfileImpl;
import jetbrains.youtrack.agile.common.persistence.WIPLimitImpl;
import jetbrains.youtrack.agile.settings.AgileSettingsTemplate;
import jetbrains.youtrack.agile.settings.TimeFieldData;
import jetbrains.youtrack.agile.sprint.backlog.BacklogSwimlaneTemplate;
import jetbrains.youtrack.agile.sprint.backlog.BacklogTask;
import jetbrains.youtrack.agile.sprint.backlog.BacklogTaskTemplate;
import jetbrains.youtrack.agile.sprint.dto.Task;
import jetbrains.youtrack.agile.sprint.persistent.SprintImpl;
import jetbrains.youtrack.agile.sprint.rest.SprintSubresource;
import jetbrains.youtrack.agile.sprint.ui.SprintTemplate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.url.UrlUtil;

/**
 * The transactional filter is declared on the class, so it is attached to every endpoint below,
 * including the sprint subresource locator.
 */
@ResourceFilters(value = {TransactionalResourceFilter.class})
public class ProjectAgileSubresource implements Resource {
  // Null when the project has no agile configured; `put` requires it to be null, while most other
  // endpoints reject null through `assertAgileIsNotNull` or an explicit check.
  private final Entity agile;
  // Used in error messages, in the project admin check, and by `put` to look up the project to
  // create an agile for.
  private final String projectShortName;

  // Leaves both fields null, so every endpoint of an instance built this way sees a missing agile
  // and a missing project name.
  public ProjectAgileSubresource() {
    this.agile = null;
    this.projectShortName = null;
  }

  public ProjectAgileSubresource(@Nullable Entity agile, @NotNull String projectShortName) {
    this.agile = agile;
    this.projectShortName = projectShortName;
  }

  // Hands the same agile, possibly null, to the sprint subresource; no checks run here.
  @Path("/sprint")
  public SprintSubresource sub_Sprint() {return new SprintSubresource(agile);}


  @GET
  @Path("")
  public Response get() {
    IsLoggedInSecurityConstraint.check();
    IsAgileEnabledSecurityConstraint.check();
    // Checks run in a fixed order: logged in, agile feature enabled, then admin of this project,
    // all before the agile is read.
    IsProjectAdminSecurityConstraint.check(agile, projectShortName);

    // `canCreateNewColumn` is true only when the current user has UPDATE on the `stateField`
    // bundle and no copy of the columns bundle is in progress (see `post_Copycolumns`).
    if (!EntityOperations.equals(agile, null)) {
      return AgileSettingsTemplate.build(AgileSettingsTemplate.AgileSettingsBuilder.create().agile(agile).
        canCreateNewColumn(((BundleImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(AssociationSemantics.getToOne(agile, "stateField"), "bundle"), "Bundle")).
          isAccessible(OperationImpl.UPDATE.get(), AssociationSemantics.getToOne(AssociationSemantics.getToOne(agile, "stateField"), "bundle")) &&
          !(((AgileImpl) DnqUtils.getPersistentClassInstance(agile, "Agile")).isColumnsBundlesAreBeingCopied(agile)))).
        exludeDependencies(SprintTemplate.class).render();
    } else {
      // A project without an agile gets not-found rather than an empty settings page.
      throw new RESTNotFoundException("Project " + projectShortName + " has no agile settings");
    }
  }

  @GET
  @Path("/column/{columnName}")
  public ColumnBean get_ColumnColumnName(@PathParam("columnName") String columnName) {
    IsLoggedInSecurityConstraint.check();
    IsAgileEnabledSecurityConstraint.check();
    IsProjectAdminSecurityConstraint.check(agile, projectShortName);

    // Turns the column name into the matching value of the `stateField` bundle; a null result
    // means the bundle has no value with that name.
    Entity field = DnqUtils.cast(((BundleProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(agile, "stateField"), "BundleProjectCustomField")).
      createValueFromString(columnName, AssociationSemantics.getToOne(agile, "stateField")), "Field");

    if (EntityOperations.equals(field, null)) {
      throw new RESTNotFoundException("Column " + columnName + " not found");
    }
    // The WIP limit entity may be null when none is set for this column; `getMinOrNull` and
    // `getMaxOrNull` then put null min and max into the bean.
    Entity limit = ((AgileImpl) DnqUtils.getPersistentClassInstance(agile, "Agile")).getWIPLimit(field, agile);
    return new ColumnBean(field, getMinOrNull(limit), getMaxOrNull(limit));
  }

  @GET
  @Path("/sprints")
  public SprintsBean get_Sprints() {
    IsLoggedInSecurityConstraint.check();
    IsAgileEnabledSecurityConstraint.check();
    // Listing sprints needs only read access to the agile's project, not project admin rights.
    CanReadIssuesSecurityConstraint.check(AssociationSemantics.getToOne(agile, "project"));

    assertAgileIsNotNull();
    return new SprintsBean(agile, false);
  }

  @GET
  @Path("/bundleValues/{customFieldName}")
  public List<ComboOption> get_BundleValuesCustomFieldName(@PathParam("customFieldName") String customFieldName) {
    IsLoggedInSecurityConstraint.check();
    IsAgileEnabledSecurityConstraint.check();

    // Looks up the custom field by name among the fields attached to the agile's project.
    Entity field = ((ProjectImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(agile, "project"), "Project")).
      getProjectCustomField(customFieldName, AssociationSemantics.getToOne(agile, "project"));

    // Only bundle-backed fields have a fixed value list to offer; any other result is rejected
    // with `IllegalArgumentException`.
    if (!(DnqUtils._instanceOf(field, "BundleProjectCustomField"))) {
      throw new IllegalArgumentException();
    }

    // The agile's current swimlane values are passed along with the field.
    return new BundleComboDataModel(DnqUtils.cast(field, "BundleProjectCustomField"),
      AssociationSemantics.getToMany(agile, "swimlaneTypeValue"),
      true).getComboOptions();
  }

  @PUT
  @Path("")
  public Response put() {
    IsLoggedInSecurityConstraint.check();
    IsAgileEnabledSecurityConstraint.check();
    IsProjectAdminSecurityConstraint.check(agile, projectShortName);

    // Creation is allowed only once; an existing agile gives already-exists.
    if (!EntityOperations.equals(agile, null)) {
      throw new RESTAlreadyExistsException("Agile already configured for project " + projectShortName);
    }

    Entity project = ProjectImpl.findProject(projectShortName);
    if (EntityOperations.equals(project, null)) {
      throw new RESTNotFoundException("Project " + projectShortName + " is not found");
    }

    // Builds a new agile for the project with the current user passed as owner argument.
    Entity newAgile = AgileImpl.constructor(project, CurrentUserResidence.getResident());

    // Commits the new agile before its most recent sprint is looked up.
    DnqUtils.getCurrentTransientSession().intermediateCommit();

    Entity mostRecentSprint = ((AgileImpl) DnqUtils.getPersistentClassInstance(newAgile, "Agile")).getRecentSprint(CurrentUserResidence.getResident(), newAgile);
    // The response body is a URL string, not JSON: the rest path built from "agile", the short
    // name, "sprint" and the recent sprint's version name, then the fragment
    // `#agileSettings=true`. For project ABC with sprint 1.0, the path ends in
    // agile/ABC/sprint/1.0 followed by the fragment.
    return Response.ok(
      UrlUtilExt.toContextPath(UrlUtil.getRestPathUri("agile").
        addPathElements(projectShortName).
        addPathElements("sprint").
        addPathElements(((SprintImpl) DnqUtils.getPersistentClassInstance(mostRecentSprint, "Sprint")).getVersionName(mostRecentSprint)).
        addPathElements(new String[0]).
        addQueryParameters()).
        toString() + "#agileSettings=true"
    ).build();
  }

  @DELETE
  @Path("")
  public Response delete() {
    IsLoggedInSecurityConstraint.check();
    IsAgileEnabledSecurityConstraint.check();
    IsProjectAdminSecurityConstraint.check(agile, projectShortName);

    // Removing a missing agile gives not-found instead of silently succeeding.
    assertAgileIsNotNull();
    EntityOperations.remove(agile);
    // Commits the removal before answering, so the deletion is stored before the client sees
    // success.
    DnqUtils.getCurrentTransientSession().intermediateCommit();
    return Response.ok().build();
  }

  @GET
  @Path("/columnsavailable")
  public boolean get_Columnsavailable() {
    IsLoggedInSecurityConstraint.check();
    IsAgileEnabledSecurityConstraint.check();
    IsProjectAdminSecurityConstraint.check(agile, projectShortName);

    assertAgileIsNotNull();
    // True once no columns bundle copy is running; this is the same condition `get` uses to allow
    // new columns.
    return (!(((AgileImpl) DnqUtils.getPersistentClassInstance(agile, "Agile")).isColumnsBundlesAreBeingCopied(agile)));
  }

  @POST
  @Path("/copycolumns")
  public Response post_Copycolumns() {
    IsLoggedInSecurityConstraint.check();
    IsAgileEnabledSecurityConstraint.check();
    IsProjectAdminSecurityConstraint.check(agile, projectShortName);

    assertAgileIsNotNull();
    ((AgileImpl) DnqUtils.getPersistentClassInstance(agile, "Agile")).copyColumnsBundle(agile);
    return Response.ok().build();
  }

  @POST
  @Path("/agilecolumn/{columnName}")
  public Response post_AgilecolumnColumnName(@PathParam("columnName") String columnName, AgileColumnSettings settings) {
    IsLoggedInSecurityConstraint.check();
    IsAgileEnabledSecurityConstraint.check();
    IsProjectAdminSecurityConstraint.check(agile, projectShortName);

    // Visibility is always applied, but the order changes only when the ordinal is non-negative
    // and differs from the column's stored ordinal.
    assertAgileIsNotNull();
    Entity field = DnqUtils.cast(((BundleProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(agile, "stateField"), "BundleProjectCustomField")).
      createValueFromString(columnName, AssociationSemantics.getToOne(agile, "stateField")), "Field");

    if (EntityOperations.equals(field, null)) {
      // Visibility is stored per agile by column name, while reordering changes the shared bundle
      // value, so the extra UPDATE check below guards only the reorder.
      throw new RESTNotFoundException("Column " + columnName + " is empty or not found.");
    }

    ((AgileImpl) DnqUtils.getPersistentClassInstance(agile, "Agile")).setColumnVisibility(columnName, settings.getVisible(), agile);

    // A negative ordinal means "keep order": ordinal -1 only updates visibility, while ordinal 2
    // for a column stored at 5 goes on to reorder.
    if ((settings.getOrdinal() >= 0) && (settings.getOrdinal() != PrimitiveAssociationSemantics.get(field, "ordinal", Integer.class, null).intValue())) {
      // Reordering changes the bundle itself, which other projects can share, so UPDATE rights on
      // the bundle are needed; visibility alone does not need them.
      if (!((BundleImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(AssociationSemantics.getToOne(agile, "stateField"), "bundle"), "Bundle")).
        isAccessible(OperationImpl.UPDATE.get(), AssociationSemantics.getToOne(AssociationSemantics.getToOne(agile, "stateField"), "bundle"))) {

        throw new ForbiddenException("You have no rights to reorder fields in bundle " +
          PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(AssociationSemantics.getToOne(agile, "stateField"), "bundle"), "name", String.class, null) +
          ", because it is used in projects, where you are not an admin.");
      }

      ((AgileImpl) DnqUtils.getPersistentClassInstance(agile, "Agile")).setColumnOrdinal(field, settings.getOrdinal(), agile);
    }

    // One commit covers both the visibility and the ordinal change.
    DnqUtils.getCurrentTransientSession().intermediateCommit();
    return Response.ok().build();
  }

  @POST
  @Path("/column/{columnName}")
  public Response post_ColumnColumnName(@PathParam("columnName") String columnName, ColumnBean columnBean) {
    IsLoggedInSecurityConstraint.check();
    IsAgileEnabledSecurityConstraint.check();
    IsProjectAdminSecurityConstraint.check(agile, projectShortName);

    // Resolves the column the same way as the GET of a single column.
    Entity field = DnqUtils.cast(((BundleProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(agile, "stateField"), "BundleProjectCustomField")).
      createValueFromString(columnName, AssociationSemantics.getToOne(agile, "stateField")), "Field");

    // Without UPDATE on the bundle, the request passes only if name, isResolved (for State values)
    // and colorIndex all equal the stored ones, so only WIP limits may change. For example, same
    // name and color with max WIP 5 passes, while any new color index is forbidden. A stored
    // colorIndex that is unset is read as 0.
    if (!((BundleImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(AssociationSemantics.getToOne(agile, "stateField"), "bundle"), "Bundle")).
      isAccessible(OperationImpl.UPDATE.get(), AssociationSemantics.getToOne(AssociationSemantics.getToOne(agile, "stateField"), "bundle")) &&
      (notEquals(PrimitiveAssociationSemantics.get(field, "name", String.class, null), columnBean.getName()) ||

        ((DnqUtils._instanceOf(field, "State") &&
          (PrimitiveAssociationSemantics.get(DnqUtils.cast(field, "State"), "isResolved", Boolean.class, null).booleanValue() != columnBean.getIsResolved())) ||

          (PrimitiveAssociationSemantics.get(field, "colorIndex", Integer.class, 0).intValue() != columnBean.getColorIndex()))
      )) {
      throw new ForbiddenException("You can not change column name and color because your are not an admin of all projects, where this column is being used.");
    }

    // Always writes name, isResolved and colorIndex; without bundle rights this rewrites the same
    // values that were just checked.
    PrimitiveAssociationSemantics.set(field, "name", columnBean.getName(), String.class);
    // Only State values carry `isResolved`; other bundle value types are left without it.
    if (DnqUtils._instanceOf(field, "State")) {
      PrimitiveAssociationSemantics.set(DnqUtils.cast(field, "State"), "isResolved", columnBean.getIsResolved(), Boolean.class);
    }
    PrimitiveAssociationSemantics.set(field, "colorIndex", columnBean.getColorIndex(), Integer.class);

    ((AgileImpl) DnqUtils.getPersistentClassInstance(agile, "Agile")).setWIPLimit(field, columnBean.getMinWIP(), columnBean.getMaxWIP(), agile);
    DnqUtils.getCurrentTransientSession().intermediateCommit();

    return Response.ok().build();
  }

  @PUT
  @Path("/column")
  public Response put_Column(ColumnBean columnBean) {
    IsLoggedInSecurityConstraint.check();
    IsAgileEnabledSecurityConstraint.check();
    // Creating a column needs access to the columns bundle instead of project admin rights.
    IsColumnsBundleAccessibleSecurityConstraint.check(agile);

    // Adds a new element named after the bean to the `stateField` bundle; that element becomes the
    // new column.
    Entity field = ((FieldBundleImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(AssociationSemantics.getToOne(agile, "stateField"), "bundle"), "FieldBundle")).
      createElement(columnBean.getName(), AssociationSemantics.getToOne(AssociationSemantics.getToOne(agile, "stateField"), "bundle"));
    // As with column updates, `isResolved` is set only when the new element is a State.
    if (DnqUtils._instanceOf(field, "State")) {
      PrimitiveAssociationSemantics.set(DnqUtils.cast(field, "State"), "isResolved", columnBean.getIsResolved(), Boolean.class);
    }
    PrimitiveAssociationSemantics.set(field, "colorIndex", columnBean.getColorIndex(), Integer.class);
    ((AgileImpl) DnqUtils.getPersistentClassInstance(agile, "Agile")).setWIPLimit(field, columnBean.getMinWIP(), columnBean.getMaxWIP(), agile);
    // Commits the new element together with its color and WIP limits.
    DnqUtils.getCurrentTransientSession().intermediateCommit();

    return Response.ok().build();
  }

  @POST
  @Path("")
  public Response post(AgileSettings settings) {
    IsLoggedInSecurityConstraint.check();
    IsAgileEnabledSecurityConstraint.check();
    IsProjectAdminSecurityConstraint.check(agile, projectShortName);

    assertAgileIsNotNull();
    // Each setting is an entity id turned into an entity by `fromString`; a null or empty id gives
    // null and so clears that link.
    DirectedAssociationSemantics.setToOne(agile, "stateField", DnqUtils.cast(fromString(settings.getColumnsField()), "BundleProjectCustomField"));
    DirectedAssociationSemantics.setToOne(agile, "versionField", DnqUtils.cast(fromString(settings.getVersionField()), "BundleProjectCustomField"));
    DirectedAssociationSemantics.setToOne(agile, "backlog", DnqUtils.cast(fromString(settings.getBacklog()), "SavedQuery"));

    // The `NEW_FIELD` id means attach the default estimation field instead of resolving an id.
    if (TimeFieldData.NEW_FIELD.id.equals(settings.getComplexityField())) {
      ((AgileImpl) DnqUtils.getPersistentClassInstance(agile, "Agile")).attachDefaultEstimationField(agile);
    } else {
      DirectedAssociationSemantics.setToOne(agile, "timeField", DnqUtils.cast(fromString(settings.getComplexityField()), "SimpleProjectCustomField"));
    }

    DirectedAssociationSemantics.setToOne(agile, "colorField", DnqUtils.cast(fromString(settings.getColorField()), "BundleProjectCustomField"));

    // Swimlanes are on only while a type field is chosen; turning them off below clears both the
    // field and its values.
    if (settings.getShowSwimlanes()) {
      DirectedAssociationSemantics.setToOne(agile, "swimlaneTypeField", DnqUtils.cast(fromString(settings.getTypeField()), "BundleProjectCustomField"));
      // Swimlane values arrive as comma-separated ids, for example "a,b" gives two entities
      // resolved one by one through `fromString`.
      String valuesStr = settings.getSwimlaneType();
      if (valuesStr != null) {
        List<Entity> values = Sequence.fromIterable(Sequence.fromArray(valuesStr.split(","))).select(new ISelector<String, Entity>() {
          public Entity select(String it) {
            return fromString(it);
          }
        }).toListSequence();
        // Compares the submitted values with the stored ones in both directions and rebuilds the
        // association only if they differ; an identical set leaves it untouched.
        if (!(QueryOperations.isEmpty(ListSequence.fromList(values).disjunction(Sequence.fromIterable(AssociationSemantics.getToMany(agile, "swimlaneTypeValue"))))) || !(QueryOperations.isEmpty(Sequence.fromIterable(AssociationSemantics.getToMany(agile, "swimlaneTypeValue")).disjunction(ListSequence.fromList(values))))) {
          DirectedAssociationSemantics.clearToMany(agile, "swimlaneTypeValue");
          ListSequence.fromList(values).visitAll(new IVisitor<Entity>() {
            public void visit(Entity item) {
              DirectedAssociationSemantics.createToMany(agile, "swimlaneTypeValue", item);
            }
          });
        }
      }
      // When no swimlane values remain, defaults are initialised; if swimlanes still cannot be
      // shown afterwards, saving fails with a validation error.
      if (QueryOperations.isEmpty(AssociationSemantics.getToMany(agile, "swimlaneTypeValue"))) {
        ((AgileImpl) DnqUtils.getPersistentClassInstance(agile, "Agile")).initSwimlaneSettings(agile);
        if (!((AgileImpl) DnqUtils.getPersistentClassInstance(agile, "Agile")).isShowSwimlanes(agile)) {
          throw EntityOperations.isRemoved(null) ?
            new ConstraintsValidationException(new UserConstraintValidationException("Can't enable swimlanes, because your project doesn't have any enum field attached.")) :
            new ConstraintsValidationException(new UserConstraintValidationException("Can't enable swimlanes, because your project doesn't have any enum field attached.", ((TransientEntity) null)));
        }
      }
    } else {
      // Turning swimlanes off drops both the type field and its selected values.
      DirectedAssociationSemantics.setToOne(agile, "swimlaneTypeField", null);
      DirectedAssociationSemantics.clearToMany(agile, "swimlaneTypeValue");
    }
    // These plain settings are written on every save, whether or not swimlanes are on.
    PrimitiveAssociationSemantics.set(agile, "orphansAtTheTop", settings.getOrphansAtTheTop(), Boolean.class);
    PrimitiveAssociationSemantics.set(agile, "maxSwimlines", settings.getMaxSwimlanes(), Integer.class);
    PrimitiveAssociationSemantics.set(agile, "maxTasksPerColumn", settings.getMaxTasksPerColumn(), Integer.class);

    // One commit covers all links and settings changed above.
    DnqUtils.getCurrentTransientSession().intermediateCommit();
    return Response.ok().build();
  }

  @POST
  @Path("/{issue}")
  public Response post_Issue(@Transformer(value = "issueById") @PathParam("issue") Entity issue, @QueryParam("prev") String prev) {
    IsLoggedInSecurityConstraint.check();
    IsAgileEnabledSecurityConstraint.check();
    // Reordering the backlog needs the backlog saved query to be updatable and UPDATE access to
    // the moved issue.
    IsFolderUpdatableSecurityConstraint.check(AssociationSemantics.getToOne(agile, "backlog"));
    IsIssueAccessibleSecurityConstraint.check(issue, OperationImpl.toOperation(OperationImpl.UPDATE.get()));

    ((AgileImpl) DnqUtils.getPersistentClassInstance(agile, "Agile")).moveIssueToBacklog(issue, null, IssueImpl.fromId(prev), agile);
    // Commits the move before rendering, so the template reads the new backlog state.
    DnqUtils.getCurrentTransientSession().intermediateCommit();

    // An issue that is a swimlane renders as a swimlane with its subtasks at the detailed level;
    // any other issue renders as a single backlog task.
    BaseTemplate template = ((AgileImpl) DnqUtils.getPersistentClassInstance(agile, "Agile")).isSwimlane(issue, agile) ?
      BacklogSwimlaneTemplate.build(BacklogSwimlaneTemplate.BacklogSwimlaneBuilder.create().swimlane(Task.createTaskWithSubtasks(agile, issue, AgileUserProfileImpl.DETAIL_LEVEL_DETAILED))) :
      BacklogTaskTemplate.build(BacklogTaskTemplate.BacklogTaskBuilder.create().task(new BacklogTask(0, agile, null, issue, false, true)));
    // `SprintTemplate` is excluded from the rendered dependencies, as in `get`.
    return template.exludeDependencies(SprintTemplate.class).render();
  }

  // Null or empty ids return null without calling the converter; any other id goes to the
  // `typeConvertManager` bean to be turned into an `Entity`.
  Entity fromString(String id) {
    return (id == null || id.length() == 0) ? null : (Entity) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(id, Entity.class.getName());
  }

  // Shared guard for endpoints that need an existing agile; a null agile gives not-found with the
  // project name.
  void assertAgileIsNotNull() {
    if (EntityOperations.equals(agile, null)) {
      throw new RESTNotFoundException("Project " + projectShortName + " has not agile settings");
    }
  }

  // No WIP limit gives a null minimum instead of a failure.
  private static Integer getMinOrNull(Entity checkedDotOperand) {
    if (!(EntityOperations.equals(null, checkedDotOperand))) {
      return ((WIPLimitImpl) DnqUtils.getPersistentClassInstance(checkedDotOperand, "WIPLimit")).getMin(checkedDotOperand);
    }
    return null;
  }

  // No WIP limit gives a null maximum instead of a failure.
  private static Integer getMaxOrNull(Entity checkedDotOperand) {
    if (!(EntityOperations.equals(null, checkedDotOperand))) {
      return ((WIPLimitImpl) DnqUtils.getPersistentClassInstance(checkedDotOperand, "WIPLimit")).getMax(checkedDotOperand);
    }
    return null;
  }

  // Null-tolerant inequality: both null gives false, exactly one null gives true, otherwise the
  // negated `equals`; for example ("Open", "Open") gives false and (null, "Open") gives true.
  private static boolean notEquals(Object left, Object right) {
    return ((left != null) ? !(left.equals(right)) : left != right);
  }
}
