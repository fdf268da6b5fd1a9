/*
 * Serves REST endpoints for one agile board entity, held in the agile field. The endpoints read
 * and render the board's settings, read and edit its columns, swimlanes, colour coding and backlog
 * order, and delete the board. Every endpoint first passes the login and agile-enabled checks, and
 * usually a permission check on the board, before it reads or changes persistent entities through
 * association helpers and the board's persistent-class instance. Most changing endpoints flush the
 * current transient session before they return OK. Sprint requests go to a sub-resource built from
 * the same board, and private helpers turn ids into entities, read WIP bounds and compare values
 * null-safely.
 */
package jetbrains.youtrack.agile.common.rest;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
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

import jetbrains.charisma.customfields.complex.common.FieldBundleImpl;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.BundleImpl;
import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.persistent.UserActionJobContainer;
import jetbrains.charisma.rest.IsIssueAccessibleSecurityConstraint;
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint;
import jetbrains.charisma.rest.ProjectShort;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.LocalizationObject;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.rpc.rest.runtime.TransactionalResourceFilter;
import jetbrains.mps.webr.rpc.rest.runtime.ForbiddenException;
import jetbrains.mps.webr.rpc.rest.runtime.RESTNotFoundException;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.mps.webr.rpc.rest.runtime.Transformer;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.LocalizedLogicException;
import jetbrains.mps.webr.runtime.templateComponent.LogicException;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.components.ComboOption;
import jetbrains.youtrack.agile.common.persistence.AgileColumnImpl;
import jetbrains.youtrack.agile.common.persistence.AgileExt;
import jetbrains.youtrack.agile.common.persistence.AgileImpl;
import jetbrains.youtrack.agile.common.persistence.AttributeBasedSwimlaneSettingsImpl;
import jetbrains.youtrack.agile.common.persistence.ColorCodingWrapper;
import jetbrains.youtrack.agile.common.persistence.IssueBasedSwimlaneSettingsImpl;
import jetbrains.youtrack.agile.common.persistence.ProjectBasedColorCodingImpl;
import jetbrains.youtrack.agile.common.persistence.SwimlaneSettingsImpl;
import jetbrains.youtrack.agile.common.persistence.WIPLimitImpl;
import jetbrains.youtrack.agile.common.ui.AgileMultiProjectSwimlanesComboDateModel;
import jetbrains.youtrack.agile.settings.AgileSettingsTemplate;
import jetbrains.youtrack.agile.settings.SelectVisibilityComboModel;
import jetbrains.youtrack.agile.settings.TimeFieldData;
import jetbrains.youtrack.agile.sprint.rest.SprintSubresource;
import jetbrains.youtrack.agile.sprint.ui.SprintTemplate;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

/**
 * Every request handled here passes through the filter named in this annotation, so the entity
 * reads and writes below run inside whatever that filter sets up around the call.
 */
@ResourceFilters(TransactionalResourceFilter.class)
@SuppressWarnings(value = "all")
public class NamedAgileSubresource implements Resource {
  /**
   * Shared class-level logger, used for the warning when a column is created and the info line
   * when a column is collapsed or expanded.
   */
  protected static Log log = LogFactory.getLog(NamedAgileSubresource.class);
  /**
   * The board entity that every endpoint reads or changes; it is final, so one instance always
   * serves exactly one board.
   */
  private final Entity agile;



  /**
   * Leaves the board null, and the endpoints that dereference it would then fail, so working
   * instances come from the other constructor.
   */
  public NamedAgileSubresource() {
    this.agile = null;
  }

  /**
   * Rejects a null board at construction, so the null case shows up here and not later inside an
   * endpoint.
   */
  public NamedAgileSubresource(@NotNull() Entity agile) {
    if (agile == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter \'%s\' of %s.%s must not be null", "agile", "jetbrains/youtrack/agile/common/rest/NamedAgileSubresource", "<init>"));
    }
    this.agile = agile;
  }

  /**
   * Sub-resource locator with no HTTP method, so the nested sprint resource picks the verb and
   * gets this same board.
   */
  @Path(value = "/sprint")
  public SprintSubresource sub_Sprint() {
    return new SprintSubresource(agile);
  }

  /**
   * Renders the settings page. The permission needed is the update right, not just view, because
   * the page edits the board.
   */
  @GET()
  public Response get() {
    IsLoggedInSecurityConstraint.check();
    IsAgileEnabledSecurityConstraint.check();
    CheckSecurityConstraint.check(((AgileImpl) DnqUtils.getPersistentClassInstance(this.agile, "Agile")).canUpdateAgileSettings(this.agile), null);

    // Read once and used twice, so the create-column flag and the copying flag agree: while column
    // bundles are being copied, canCreateNewColumn is always false.
    boolean beingCopied = ((AgileImpl) DnqUtils.getPersistentClassInstance(this.agile, "Agile")).isColumnsBundlesAreBeingCopied(this.agile);
    return AgileSettingsTemplate.build(AgileSettingsTemplate.AgileSettingsBuilder.create()
        .agile(this.agile)
        .canCreateNewColumn(!(beingCopied) && ((AgileImpl) DnqUtils.getPersistentClassInstance(this.agile, "Agile")).hasUpdateAccessToAllColumnBundles(this.agile))
        .columnsBeingCopied(beingCopied))
        .exludeDependencies(SprintTemplate.class)
        .render();
  }

  /**
   * Returns one column with its WIP bounds; view permission is enough here.
   */
  @GET()
  @Path(value = "/column/{columnName}")
  public ColumnBean get_ColumnColumnName(@PathParam(value = "columnName") String columnName) {
    IsLoggedInSecurityConstraint.check();
    IsAgileEnabledSecurityConstraint.check();
    CheckSecurityConstraint.check(((AgileImpl) DnqUtils.getPersistentClassInstance(this.agile, "Agile")).canViewAgile(this.agile), null);


    // The name must be one of the board's possible column values, so an unknown name gives a 404
    // with a localized message and never reaches getOrCreateColumn.
    if (!(Sequence.fromIterable(AgileExt.getPossibleColumnsValues(this.agile)).contains(columnName))) {
      throw new RESTNotFoundException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ProjectAgile.Column_{name}_not_found1", new Object[]{columnName}));
    }
    Entity column = ((AgileImpl) DnqUtils.getPersistentClassInstance(this.agile, "Agile")).getOrCreateColumn(columnName, this.agile);

    // A board with no WIP limit for this column gives a null limit, and the helpers below then
    // pass null min and max to the bean.
    Entity limit = ((AgileImpl) DnqUtils.getPersistentClassInstance(this.agile, "Agile")).getWIPLimit(column, this.agile);
    return new ColumnBean(column, minOfLimit(limit), maxOfLimit(limit));
  }

  /**
   * The withArchived query flag goes straight to the bean, which decides which sprints to list.
   */
  @GET()
  @Path(value = "/sprints")
  public SprintsBean get_Sprints(@QueryParam(value = "withArchived") boolean withArchived) {
    IsLoggedInSecurityConstraint.check();
    IsAgileEnabledSecurityConstraint.check();
    CheckSecurityConstraint.check(((AgileImpl) DnqUtils.getPersistentClassInstance(this.agile, "Agile")).canViewAgile(this.agile), null);

    return new SprintsBean(this.agile, withArchived);
  }

  /**
   * Lists swimlane choices for the board. Only login and agile-enabled are checked here, with no
   * board-level permission.
   */
  @GET()
  @Path(value = "/bundleValues/swimlane")
  public List<ComboOption> get_BundleValuesSwimlane() {
    IsLoggedInSecurityConstraint.check();
    IsAgileEnabledSecurityConstraint.check();
    return new AgileMultiProjectSwimlanesComboDateModel(this.agile).getComboOptions();
  }

  /**
   * Deletes the board after an update-permission check, then flushes so the removal is written
   * before the 200 response.
   */
  @DELETE()
  public Response delete() {
    IsLoggedInSecurityConstraint.check();
    IsAgileEnabledSecurityConstraint.check();
    CheckSecurityConstraint.check(((AgileImpl) DnqUtils.getPersistentClassInstance(this.agile, "Agile")).canUpdateAgileSettings(this.agile), null);
    EntityOperations.remove(this.agile);
    DnqUtils.getCurrentTransientSession().flush();
    return Response.ok().build();
  }

  /**
   * Answers true only when no column-bundle copy is running, the same condition get uses to allow
   * creating columns.
   */
  @GET()
  @Path(value = "/columnsavailable")
  public boolean get_Columnsavailable() {
    IsLoggedInSecurityConstraint.check();
    IsAgileEnabledSecurityConstraint.check();
    CheckSecurityConstraint.check(((AgileImpl) DnqUtils.getPersistentClassInstance(this.agile, "Agile")).canUpdateAgileSettings(this.agile), null);
    return !(((AgileImpl) DnqUtils.getPersistentClassInstance(this.agile, "Agile")).isColumnsBundlesAreBeingCopied(this.agile));
  }

  /**
   * Starts a copy of the column bundle. It needs both the update right and the separate copy
   * right, joined with a short-circuit and.
   */
  @POST()
  @Path(value = "/copycolumns")
  public Response post_Copycolumns() {
    IsLoggedInSecurityConstraint.check();
    IsAgileEnabledSecurityConstraint.check();

    CheckSecurityConstraint.check(
        ((AgileImpl) DnqUtils.getPersistentClassInstance(this.agile, "Agile")).canUpdateAgileSettings(this.agile) && ((AgileImpl) DnqUtils.getPersistentClassInstance(this.agile, "Agile")).canCopyColumnBundle(this.agile),
        null);

    ((AgileImpl) DnqUtils.getPersistentClassInstance(this.agile, "Agile")).copyColumnsBundle(this.agile);
    return Response.ok().build();
  }

  /**
   * Changes visibility and, optionally, the ordinal of one column from an AgileColumnSettings
   * body.
   */
  @POST()
  @Path(value = "/agilecolumn/{columnName}")
  public Response post_AgilecolumnColumnName(@PathParam(value = "columnName") String columnName, AgileColumnSettings settings) {
    IsLoggedInSecurityConstraint.check();
    IsAgileEnabledSecurityConstraint.check();
    CheckSecurityConstraint.check(((AgileImpl) DnqUtils.getPersistentClassInstance(this.agile, "Agile")).canUpdateAgileSettings(this.agile), null);

    Entity column = ((AgileImpl) DnqUtils.getPersistentClassInstance(this.agile, "Agile")).getOrCreateColumn(columnName, this.agile);

    // A null column from getOrCreateColumn is reported as not found, with a message that also
    // covers an empty name.
    if (EntityOperations.equals(column, null)) {
      throw new RESTNotFoundException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ProjectAgile.Column_{name}_is_empty_or_not_found", new Object[]{columnName}));
    } else {
      ((AgileImpl) DnqUtils.getPersistentClassInstance(this.agile, "Agile")).setColumnVisibility(columnName, settings.getVisible(), this.agile);
      // A negative ordinal means keep the current position, and an equal ordinal is skipped too.
      // For example, -1 or 2 against a stored 2 leaves it alone, while 0 moves the column.
      if (settings.getOrdinal() >= 0 && settings.getOrdinal() != ((Integer) PrimitiveAssociationSemantics.get(column, "ordinal", Integer.class, null)).intValue()) {
        ((AgileImpl) DnqUtils.getPersistentClassInstance(this.agile, "Agile")).setColumnOrdinal(column, settings.getOrdinal(), this.agile);
      }
      DnqUtils.getCurrentTransientSession().flush();
      return Response.ok().build();
    }
  }

  /**
   * Edits one column: its name, localized name and resolved state in every column bundle, then its
   * colour, WIP limits and max tasks.
   */
  @POST()
  @Path(value = "/column/{columnName}")
  public Response post_ColumnColumnName(@PathParam(value = "columnName") String columnName, ColumnBean columnBean) {
    IsLoggedInSecurityConstraint.check();
    IsAgileEnabledSecurityConstraint.check();
    CheckSecurityConstraint.check(((AgileImpl) DnqUtils.getPersistentClassInstance(this.agile, "Agile")).canUpdateAgileSettings(this.agile), null);

    Entity column = ((AgileImpl) DnqUtils.getPersistentClassInstance(this.agile, "Agile")).getOrCreateColumn(columnName, this.agile);

    // The current values are read before any change, so each change flag compares the stored state
    // with the incoming bean.
    String localizedName = ((AgileColumnImpl) DnqUtils.getPersistentClassInstance(column, "AgileColumn")).getLocalizedName(column);
    boolean nameIsChanged = !(columnName.equals(columnBean.getName()));
    boolean resovedIsChanged = ((AgileColumnImpl) DnqUtils.getPersistentClassInstance(column, "AgileColumn")).isResolved(column) != columnBean.getIsResolved();
    // A stored localized name that is empty never counts as a change. For example, stored "" with
    // incoming "To do" does not on its own call for the admin check below.
    boolean localizedNameIsChanged = !(localizedName == null || localizedName.length() == 0) && !(localizedName.equals(columnBean.getLocalizedName()));
    // Any change to name, resolved state or localized name needs canEditName, because it rewrites
    // values in every bundle that uses this column; colour and WIP updates below need no such
    // check.
    if (nameIsChanged || resovedIsChanged || localizedNameIsChanged) {
      if (!(((AgileColumnImpl) DnqUtils.getPersistentClassInstance(column, "AgileColumn")).canEditName(column))) {
        throw new ForbiddenException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("NamedAgile.You_cannot_change_column_name_and_resolved_state_because_your_are_not_an_admin_of_all_projects_where_this_column_is_being_used", new Object[0]));
      }
      // Each bundle is searched by the old column name. Bundles without that value are skipped, so
      // a rename only reaches bundles that hold it.
      for (Entity bundle : Sequence.fromIterable(AgileExt.getAllColumnBundles(this.agile))) {
        Entity field = DnqUtils.cast(QueryOperations.getFirst(QueryOperations.query(((FieldBundleImpl) DnqUtils.getPersistentClassInstance(bundle, "FieldBundle")).getElements(bundle), "Field", new PropertyEqual("name", columnName))), "LocalizableField");
        if (EntityOperations.equals(field, null)) {
          continue;
        }
        if (nameIsChanged) {
          PrimitiveAssociationSemantics.set(field, "name", columnBean.getName(), String.class);
        }
        // notEquals handles null on either side, so a stored null and an incoming null leave the
        // field alone, while null against "Done" sets it.
        if (notEquals(PrimitiveAssociationSemantics.get(field, "localizedName", String.class, null), columnBean.getLocalizedName())) {
          PrimitiveAssociationSemantics.set(field, "localizedName", columnBean.getLocalizedName(), String.class);
        }
        if (DnqUtils._instanceOf(field, "State")) {
          PrimitiveAssociationSemantics.set(DnqUtils.cast(field, "State"), "isResolved", columnBean.getIsResolved(), Boolean.class);
        }
      }
      // The column entity is renamed last, after the bundle values it stands for, and only when
      // the name really differs.
      if (!(((String) PrimitiveAssociationSemantics.get(column, "name", String.class, null)).equals(columnBean.getName()))) {
        PrimitiveAssociationSemantics.set(column, "name", columnBean.getName(), String.class);
      }
    }

    // These settings are applied on every call, whether or not the name block above ran.
    PrimitiveAssociationSemantics.set(column, "colorIndex", columnBean.getColorIndex(), Integer.class);
    ((AgileImpl) DnqUtils.getPersistentClassInstance(this.agile, "Agile")).setWIPLimit(column, columnBean.getMinWIP(), columnBean.getMaxWIP(), this.agile);
    ((AgileColumnImpl) DnqUtils.getPersistentClassInstance(column, "AgileColumn")).setMaxTasks(columnBean.getMaxTasks(), column);
    DnqUtils.getCurrentTransientSession().flush();
    return Response.ok().build();
  }

  /**
   * Finds the project of an issue given by entity id, but only when that project belongs to this
   * board.
   */
  @GET()
  @Path(value = "/projectNameByIssueId")
  public ProjectShort get_ProjectNameByIssueId(@QueryParam(value = "entityId") String entityId) {
    IsLoggedInSecurityConstraint.check();
    IsAgileEnabledSecurityConstraint.check();
    Entity entity = fromString(entityId);
    // An empty or null id turns into a null entity through fromString, which fails this type test,
    // so the method falls through to null.
    if (DnqUtils._instanceOf(entity, "Issue")) {
      Entity p = AssociationSemantics.getToOne(DnqUtils.cast(entity, "Issue"), "project");
      if (QueryOperations.contains(AssociationSemantics.getToMany(this.agile, "projects"), p)) {
        return new ProjectShort(p);
      }
    }
    // A null return from a JAX-RS method gives an empty 204 response, not an error, for ids that
    // are not issues or whose project is not on the board.
    return null;
  }

  /**
   * Creates a new column by adding a value named after the bean to every column bundle the caller
   * may edit, then sets up the board column for it.
   */
  @PUT()
  @Path(value = "/column")
  public Response put_Column(ColumnBean columnBean) {
    IsLoggedInSecurityConstraint.check();
    IsAgileEnabledSecurityConstraint.check();
    CanCreateNewStateSecurityConstraint.check(this.agile);

    if (log.isWarnEnabled()) {
      log.warn("Creating element in all bundles we can");
    }
    // A bundle qualifies only when it is editable and has no unfinished user-action job on it, so
    // bundles in the middle of a job are left out of the creation.
    Iterable<Entity> accessibleColumnBundles = Sequence.fromIterable(AgileExt.getAllColumnBundles(this.agile)).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return ((BundleImpl) DnqUtils.getPersistentClassInstance(it, "Bundle")).isEditable(it) && !(((UserActionJobContainer) ServiceLocator.getBean("userActionJobContainer")).hasNotFinishedJobForEntity(it));
      }
    });
    // When no bundle qualifies the request fails, so a column is never created only on the board
    // without a bundle value behind it.
    if (QueryOperations.isEmpty(accessibleColumnBundles)) {
      throw new ForbiddenException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("NamedAgile.You_cannot_create_new_column_because_you_cannot_create_it_in_any_bundle", new Object[0]));
    }
    for (Entity bundle : Sequence.fromIterable(accessibleColumnBundles)) {
      // Only State-typed elements get the resolved flag, while every created element gets the
      // colour index.
      Entity field = ((FieldBundleImpl) DnqUtils.getPersistentClassInstance(bundle, "FieldBundle")).createElement(columnBean.getName(), bundle);
      if (DnqUtils._instanceOf(field, "State")) {
        PrimitiveAssociationSemantics.set(DnqUtils.cast(field, "State"), "isResolved", columnBean.getIsResolved(), Boolean.class);
      }
      PrimitiveAssociationSemantics.set(field, "colorIndex", columnBean.getColorIndex(), Integer.class);
    }
    // The board column is set up after the bundle values exist, with WIP limits and max tasks
    // taken from the same bean.
    Entity agileColumn = ((AgileImpl) DnqUtils.getPersistentClassInstance(this.agile, "Agile")).getOrCreateColumn(columnBean.getName(), this.agile);
    ((AgileImpl) DnqUtils.getPersistentClassInstance(this.agile, "Agile")).setWIPLimit(agileColumn, columnBean.getMinWIP(), columnBean.getMaxWIP(), this.agile);
    ((AgileColumnImpl) DnqUtils.getPersistentClassInstance(agileColumn, "AgileColumn")).setMaxTasks(columnBean.getMaxTasks(), agileColumn);
    DnqUtils.getCurrentTransientSession().flush();
    return Response.ok().build();
  }

  /**
   * Saves the whole board settings form. Board name, query, projects, visibility, fields, colour
   * coding, swimlanes and limits are all rewritten from one AgileSettings body.
   */
  @POST()
  public Response post(AgileSettings settings) {
    IsLoggedInSecurityConstraint.check();
    IsAgileEnabledSecurityConstraint.check();
    CheckSecurityConstraint.check(((AgileImpl) DnqUtils.getPersistentClassInstance(this.agile, "Agile")).canUpdateAgileSettings(this.agile), null);


    // Projects arrive as a comma-separated list of identifiers. Each is looked up and unresolved
    // ones are dropped, so "A,B,X" with X unknown keeps A and B.
    Iterable<Entity> projects = Sequence.fromIterable(Sequence.fromArray((settings.getProjects()).split(","))).select(new ISelector<String, Entity>() {
      public Entity select(String it) {
        return ProjectImpl.findProject(it);
      }
    }).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return !(EntityOperations.equals(it, null));
      }
    });
    // If none resolve, the save is refused before any property is written, so the board keeps at
    // least one project.
    if (QueryOperations.isEmpty(projects)) {
      throw new LocalizedLogicException(new LocalizationObject("NamedAgile.Agile_board_should_be_associated_with_at_least_one_project", new Object[0]));
    }
    PrimitiveAssociationSemantics.set(this.agile, "name", settings.getName(), String.class);

    PrimitiveAssociationSemantics.set(this.agile, "query", settings.getQuery(), String.class);
    // The project link is cleared and rebuilt from the resolved list, so projects missing from the
    // form are detached.
    DirectedAssociationSemantics.clearToMany(this.agile, "projects");
    Sequence.fromIterable(projects).visitAll(new IVisitor<Entity>() {
      public void visit(Entity entity) {
        DirectedAssociationSemantics.createToMany(NamedAgileSubresource.this.agile, "projects", entity);
      }
    });
    // Each field id goes through fromString, so an empty id clears the matching link.
    SelectVisibilityComboModel.updateAgileSettings(this.agile, settings.getVisibleFor(), settings.getUpdateableBy());
    ((AgileImpl) DnqUtils.getPersistentClassInstance(this.agile, "Agile")).setColumnsPrototype(DnqUtils.cast(fromString(settings.getColumnsField()), "CustomFieldPrototype"), this.agile);
    DirectedAssociationSemantics.setToOne(this.agile, "versionPrototype", DnqUtils.cast(fromString(settings.getVersionField()), "CustomFieldPrototype"));
    DirectedAssociationSemantics.setToOne(this.agile, "backlog", DnqUtils.cast(fromString(settings.getBacklog()), "SavedQuery"));

    // A sentinel id asks for a default estimation field to be attached instead of linking an
    // existing prototype.
    if (TimeFieldData.NEW_FIELD.id.equals(settings.getComplexityField())) {
      ((AgileImpl) DnqUtils.getPersistentClassInstance(this.agile, "Agile")).attachDefaultEstimationField(this.agile);
    } else {
      DirectedAssociationSemantics.setToOne(this.agile, "timePrototype", DnqUtils.cast(fromString(settings.getComplexityField()), "CustomFieldPrototype"));
    }

    // Stored inverted: the form says whether to show the complete hierarchy, the entity stores
    // whether to hide it.
    PrimitiveAssociationSemantics.set(this.agile, "hideBacklogHierarhy", !(settings.getCompleteBacklogHierarhy()), Boolean.class);
    AggregationAssociationSemantics.setOneToOne(this.agile, "colorCoding", "agile", ColorCodingWrapper.getColorCoding(settings.getColorField()));
    // When swimlanes are on, the field comes from typeField and the values from swimlaneType,
    // split on "/", for example "High/Low" into two values.
    if (settings.getShowSwimlanes()) {
      Entity prototype = DnqUtils.cast(fromString(settings.getTypeField()), "CustomFieldPrototype");
      Iterable<String> values = null;

      String valuesStr = settings.getSwimlaneType();
      if (valuesStr != null) {
        values = Sequence.fromArray(valuesStr.split("/"));
      }

      // With no field chosen and existing swimlane settings, the stored field and values are
      // reused, and the values parsed above are dropped.
      if (EntityOperations.equals(prototype, null) && !(EntityOperations.equals(AssociationSemantics.getToOne(this.agile, "swimlaneSettings"), null))) {
        prototype = ((SwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(this.agile, "swimlaneSettings"), "SwimlaneSettings")).getUsedField(AssociationSemantics.getToOne(this.agile, "swimlaneSettings"));
        values = ((SwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(this.agile, "swimlaneSettings"), "SwimlaneSettings")).getValues(AssociationSemantics.getToOne(this.agile, "swimlaneSettings"));
      }

      // A null issueBased flag keeps the current kind: with no swimlane settings it creates
      // issue-based ones, otherwise it updates the values and field on the existing settings in
      // place.
      if (settings.getIssueBased() == null) {
        if (EntityOperations.equals(AssociationSemantics.getToOne(this.agile, "swimlaneSettings"), null)) {
          IssueBasedSwimlaneSettingsImpl.updateSettings(this.agile, prototype, values);
        } else {
          ((SwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(this.agile, "swimlaneSettings"), "SwimlaneSettings")).setValues(values, AssociationSemantics.getToOne(this.agile, "swimlaneSettings"));
          ((SwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(this.agile, "swimlaneSettings"), "SwimlaneSettings")).setUsedField(prototype, AssociationSemantics.getToOne(this.agile, "swimlaneSettings"));
        }
      } else if (settings.getIssueBased()) {
        IssueBasedSwimlaneSettingsImpl.updateSettings(this.agile, prototype, values);
      } else {
        AttributeBasedSwimlaneSettingsImpl.updateSettings(this.agile, prototype, values);
      }
      // This reads swimlaneSettings again and so needs the branches above to have left the board
      // with settings, whichever kind was chosen.
      PrimitiveAssociationSemantics.set(AssociationSemantics.getToOne(this.agile, "swimlaneSettings"), "enabled", true, Boolean.class);
    } else if (!(EntityOperations.equals(AssociationSemantics.getToOne(this.agile, "swimlaneSettings"), null))) {
      PrimitiveAssociationSemantics.set(AssociationSemantics.getToOne(this.agile, "swimlaneSettings"), "enabled", false, Boolean.class);
    }

    PrimitiveAssociationSemantics.set(this.agile, "orphansAtTheTop", settings.getOrphansAtTheTop(), Boolean.class);
    PrimitiveAssociationSemantics.set(this.agile, "maxSwimlines", settings.getMaxSwimlanes(), Integer.class);
    PrimitiveAssociationSemantics.set(this.agile, "maxTasksPerColumn", settings.getMaxTasksPerColumn(), Integer.class);


    // The check runs after the projects and fields are reassigned, so it sees the new project set.
    // Custom fields still used by the board but attached only to removed projects are named in
    // quotes and counted in the error.
    Iterable<Entity> unexpectedFields = AgileExt.getNotAttachedButUsedPrototypes(this.agile);
    if (!(QueryOperations.isEmpty(unexpectedFields))) {
      throw new LogicException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("NamedAgile.Cannot_apply_changes_because_{field_list}_fields_used_in_the_board_settings_are_attached_only_to_the_projects_you_are_going_to_remove_{fields_count}", new Object[]{IterableUtils.join(Sequence.fromIterable(unexpectedFields).select(new ISelector<Entity, String>() {
          public String select(Entity it) {
            return "\'" + ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(it, "AbstractCustomFieldPrototype")).getNamePresentation(it) + "\'";
          }
        }), ", "), QueryOperations.getSize(unexpectedFields)}));
    }

    // The flush comes after validation, so a failed check throws before this point.
    DnqUtils.getCurrentTransientSession().flush();
    return Response.ok().build();
  }

  /**
   * Moves an issue within the board backlog under an optional parent and after an optional
   * previous issue. Literal paths such as /copycolumns match before this template in JAX-RS.
   */
  @POST()
  @Path(value = "/{issue}")
  public Response post_Issue(@Transformer(value = "issueById") @PathParam(value = "issue") Entity issue, @QueryParam(value = "parent") String parent, @QueryParam(value = "prev") String prev) {

    IsLoggedInSecurityConstraint.check();
    IsAgileEnabledSecurityConstraint.check();
    // The backlog saved query must be updatable, and the issue must allow UPDATE for the caller.
    IsBacklogUpdatebleSecurityConstraint.check(AssociationSemantics.getToOne(this.agile, "backlog"));
    IsIssueAccessibleSecurityConstraint.check(issue, Operation.UPDATE);

    ((AgileImpl) DnqUtils.getPersistentClassInstance(this.agile, "Agile")).moveIssueToBacklog(issue, IssueImpl.fromId(parent), IssueImpl.fromId(prev), this.agile);
    DnqUtils.getCurrentTransientSession().flush();
    return Response.ok().build();
  }

  /**
   * Sets the colour index for one project on this board. The project id goes to
   * IssueFolderImpl.findById and the result is cast to Project.
   */
  @POST()
  @Path(value = "/changeProjectColor")
  public Response post_ChangeProjectColor(@QueryParam(value = "colorIndex") int colorIndex, @QueryParam(value = "projectId") String projectId) {
    IsLoggedInSecurityConstraint.check();
    IsAgileEnabledSecurityConstraint.check();
    CheckSecurityConstraint.check(((AgileImpl) DnqUtils.getPersistentClassInstance(this.agile, "Agile")).canUpdateAgileSettings(this.agile), null);


    ProjectBasedColorCodingImpl.setProjectColorSettings(this.agile, DnqUtils.cast(IssueFolderImpl.findById(projectId), "Project"), colorIndex);
    return Response.ok().build();
  }

  /**
   * Collapses or expands a column for the current user only; this needs no board permission beyond
   * the login and agile-enabled checks.
   */
  @POST()
  @Path(value = "/changeColumnCollapsedState/{columnName}")
  public Response post_ChangeColumnCollapsedStateColumnName(@PathParam(value = "columnName") String columnName, @QueryParam(value = "collapse") boolean collapse) {
    IsLoggedInSecurityConstraint.check();
    IsAgileEnabledSecurityConstraint.check();
    Entity user = CurrentUserResidence.getResident();

    if (!(Sequence.fromIterable(AgileExt.getPossibleColumnsValues(this.agile)).contains(columnName))) {
      throw new RESTNotFoundException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ProjectAgile.Column_{name}_not_found1", new Object[]{columnName}));
    }
    Entity column = ((AgileImpl) DnqUtils.getPersistentClassInstance(this.agile, "Agile")).getOrCreateColumn(columnName, this.agile);


    // Collapsing is refused when exactly one visible column is expanded for this user. For
    // example, with A, B and C visible and B and C collapsed, collapsing A fails, so the board
    // never ends fully collapsed.
    if (collapse) {
      int expandedSize = QueryOperations.getSize(Sequence.fromIterable(((AgileImpl) DnqUtils.getPersistentClassInstance(this.agile, "Agile")).getSortedVisibleColumns(this.agile)).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          return !((AgileColumnImpl) DnqUtils.getPersistentClassInstance(it, "AgileColumn")).getCollapsed(CurrentUserResidence.getResident(), it);
        }
      }));
      if (expandedSize == 1) {
        throw new LogicException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("NamedAgile.At_least_one_column_should_be_expanded", new Object[0]));
      }
    }

    ((AgileColumnImpl) DnqUtils.getPersistentClassInstance(column, "AgileColumn")).setCollapsed(user, collapse, column);


    if (log.isInfoEnabled()) {
      // The login falls back to "<no user>" when the resident has none, so the log line can still
      // be built.
      log.info("User " + (String) PrimitiveAssociationSemantics.get(CurrentUserResidence.getResident(), "login", String.class, "<no user>") + (collapse ? " collapsed" : " expanded") + " column " + columnName);
    }

    return Response.ok().build();
  }

  /**
   * Turns an entity id string into an entity through the typeConvertManager bean. Null or empty
   * input gives null without calling the converter, which lets form fields left blank clear
   * associations.
   */
  Entity fromString(String id) {
    if (id == null || id.length() == 0) {
      return null;
    }
    return (Entity) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(id, Entity.class.getName());
  }

  /**
   * Null-safe read of a WIP limit's minimum: a missing limit gives null, not an exception.
   */
  private static Integer minOfLimit(Entity limit) {
    if (!(EntityOperations.equals(null, limit))) {
      return ((WIPLimitImpl) DnqUtils.getPersistentClassInstance(limit, "WIPLimit")).getMin(limit);
    }
    return null;
  }

  /**
   * Null-safe read of a WIP limit's maximum, paired with minOfLimit to fill ColumnBean.
   */
  private static Integer maxOfLimit(Entity limit) {
    if (!(EntityOperations.equals(null, limit))) {
      return ((WIPLimitImpl) DnqUtils.getPersistentClassInstance(limit, "WIPLimit")).getMax(limit);
    }
    return null;
  }

  /**
   * Null-safe inequality: two nulls are equal, and one null is unequal. For example, (null, "a")
   * gives true, while ("a", "a") gives false through equals.
   */
  private static boolean notEquals(Object left, Object right) {
    return left != null ? !(left.equals(right)) : left != right;
  }
}
