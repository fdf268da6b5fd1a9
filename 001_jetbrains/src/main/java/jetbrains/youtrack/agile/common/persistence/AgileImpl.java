/*
 * Implements the behaviour of agile board entities of type "Agile"; the board's state lives in the
 * entity, and each method takes the board as its last parameter. Construction links the projects
 * and the creator first and then derives every setting from them: column field, columns, sprint
 * (version) field, swimlanes, estimation field, colour coding, backlog and limits. The
 * before-flush trigger validates these settings and removes a saved board that has lost all of its
 * projects. Sprints are tied by name to version values in the version field's bundles, and issues
 * are moved onto the board through its backlog query and those fields. Static helpers find boards
 * by id or name and repoint boards to a new field prototype.
 */
package jetbrains.youtrack.agile.common.persistence;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.IncomingLinkViolation;
import com.jetbrains.teamsys.dnq.database.MessageBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

import jetbrains.charisma.customfields.complex.common.BundleCustomFieldType;
import jetbrains.charisma.customfields.complex.common.BundleProjectCustomFieldImpl;
import jetbrains.charisma.customfields.complex.common.FieldBundleImpl;
import jetbrains.charisma.customfields.complex.common.SingleBundleFieldType;
import jetbrains.charisma.customfields.complex.common.UniqueBundleNameUtil;
import jetbrains.charisma.customfields.complex.enumeration.SingleEnumFieldType;
import jetbrains.charisma.customfields.complex.state.SingleStateFieldType;
import jetbrains.charisma.customfields.complex.user.UsersBundleImpl;
import jetbrains.charisma.customfields.complex.version.CheatPredefinedVersions;
import jetbrains.charisma.customfields.complex.version.MultiVersionFieldType;
import jetbrains.charisma.customfields.complex.version.SingleVersionFieldType;
import jetbrains.charisma.customfields.predefined.IssuePrioritySuppliedField;
import jetbrains.charisma.customfields.predefined.IssueStateSuppliedField;
import jetbrains.charisma.customfields.predefined.IssueTypeSuppliedField;
import jetbrains.charisma.customfields.simple.floatType.FloatFieldType;
import jetbrains.charisma.customfields.simple.integer.IntegerFieldType;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.BundleImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.IssueLinkTypeAux;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.persistent.UserActionJobContainer;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.charisma.service.IssueTypeService;
import jetbrains.charisma.smartui.persistent.SearchRequestImpl;
import jetbrains.charisma.smartui.watchFolder.SavedQueryImpl;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.PersistentEntityId;
import jetbrains.exodus.entitystore.PersistentEntityStore;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.PropertyStartsWith;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.CollectionSequence;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ITranslator2;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internationalization.runtime.LocaleUtil;
import jetbrains.mps.internationalization.runtime.LocalizationObject;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.templateComponent.LocalizedLogicException;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.sprint.dto.SwimlaneSettingsProvider;
import jetbrains.youtrack.agile.sprint.dto.SwimlanesDisabledSettingsProvider;
import jetbrains.youtrack.agile.sprint.persistent.SprintImpl;
import jetbrains.youtrack.links.persistent.IssueLinkPrototypeImpl;
import jetbrains.youtrack.links.persistent.IssueLinkPrototypeUtil;
import jetbrains.youtrack.links.persistent.LinkDirection;
import jetbrains.youtrack.localization.main.LocalizationController;
import jetbrains.youtrack.timetracking.periodField.PeriodFieldType;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTimeFieldType;

import webr.framework.controller.BaseApplication;

/**
 * One instance serves every board entity and keeps no per-board state. Methods reach sibling
 * behaviour through DnqUtils.getPersistentClassInstance(entity, "Agile"), which resolves to the
 * instance registered in run.
 */
public class AgileImpl extends BasePersistentClassImpl {
  /**
   * The entity type name, used for registration and by findAgile to obtain the persistent type id.
   */
  private static String __ENTITY_TYPE__ = "Agile";

  /**
   * Registers this instance for the "Agile" type. The static constructor factories and every
   * getPersistentClassInstance(..., "Agile") lookup depend on this having run first.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(AgileImpl.__ENTITY_TYPE__, this);
  }

  /**
   * Applied by initLimits when the stored value is below 1 and by getMaxTasksPerColumn when it is
   * 0 or less, so a new board starts with 30.
   */
  private static int DEFAULT_MAX_TASKS_PER_COLUMN = 30;
  /**
   * Same rule as the tasks default: a stored value of 0 or a negative value is treated as 10
   * swimlanes.
   */
  private static int DEFAULT_MAX_SWIMLINES = 10;

  /**
   * Column names that initColumnSettings leaves visible: the presentations of four predefined
   * states in the default locale. Matching is by exact name, so any column name not equal to one
   * of these four strings starts hidden.
   */
  public static List<String> DEFAULT_VISIBLE_COLUMNS = Arrays.asList(IssueStateSuppliedField.States.OPEN.presentation(LocaleUtil.DEFAULT_LOCALE), IssueStateSuppliedField.States.IN_PROGERESS.presentation(LocaleUtil.DEFAULT_LOCALE), IssueStateSuppliedField.States.FIXED.presentation(LocaleUtil.DEFAULT_LOCALE), IssueStateSuppliedField.States.VERIFIED.presentation(LocaleUtil.DEFAULT_LOCALE));
  protected static Log log = LogFactory.getLog(AgileImpl.class);

  /**
   * The projects and creator must be linked before the init calls, because each one reads them.
   * initColumnsField must run before initColumnSettings, since getOrCreateColumn looks up values
   * through statePrototype. initBacklog builds its name from the board name and its query from the
   * projects. initLimits runs last so that defaults replace any limit below 1. The query is stored
   * as given and may be null.
   */
  protected Entity _constructor(final String name, final String query, final Iterable<Entity> projects, final Entity creator, String entityType) {
    final Entity entity = super._constructor(entityType);
    PrimitiveAssociationSemantics.set(entity, "name", name, String.class);
    PrimitiveAssociationSemantics.set(entity, "query", query, String.class);
    // Each project is added through the many-to-many "projects" link; no check for repeated
    // projects is made here.
    Sequence.fromIterable(projects).visitAll(new IVisitor<Entity>() {
      public void visit(Entity project) {
        DirectedAssociationSemantics.createToMany(entity, "projects", project);
      }
    });
    DirectedAssociationSemantics.setToOne(entity, "creator", creator);
    initColumnsField(entity);
    initColumnSettings(entity);
    initVersionField(entity);
    initSwimlaneSettings(entity);
    initEstimationField(entity);
    initColorField(entity);
    initBacklog(entity);
    initLimits(entity);
    return entity;
  }

  /**
   * Single-project overload: it wraps the project in a one-element query and delegates.
   */
  protected Entity _constructor(String name, String query, Entity project, Entity creator, String entityType) {
    final Entity entity = _constructor(name, query, QueryOperations.singleton(project), creator, entityType);
    return entity;
  }

  /**
   * Board named after its project, using IssueFolderImpl.getNullName() when the project has no
   * name, with a null query. This matches the name that getBacklogDefaultName assumes for a
   * single-project board.
   */
  protected Entity _constructor(Entity project, Entity creator, String entityType) {
    final Entity entity = _constructor((String) PrimitiveAssociationSemantics.get(project, "name", String.class, IssueFolderImpl.getNullName()), null, QueryOperations.singleton(project), creator, entityType);
    return entity;
  }

  /**
   * Only the "backlog" link gets a custom description: a per-instance localized message built from
   * the board's name. Any other link name gets a plain IncomingLinkViolation.
   */
  public IncomingLinkViolation createIncomingLinkViolation(final String name) {
    final String linkName = name;
    if ("backlog".equals(name)) {
      return new IncomingLinkViolation(linkName) {
        public Collection<String> getDescription() {
          return createPerInstanceErrorMessage(new MessageBuilder() {
            public String build(Iterable<Entity> linkedEntities, Entity entity, boolean hasMore) {
              return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Agile.Backlog_for_agile_board_of", PrimitiveAssociationSemantics.get(entity, "name", String.class, null));
            }
          });
        }
      };
    }
    return new IncomingLinkViolation(linkName);
  }

  /**
   * <p>Before flush:
   * 1. Check for empty name
   * 2. Remove the board when all its projects are removed
   * 3. Trim the name and check it for slashes
   * 4. Check for unsupported column field
   * 5. Check for unsupported version field
   * 6. Check the limits</p>
   */
  public void executeBeforeFlushTrigger(Entity entity) {
    // The base trigger runs first; the checks below then run in order and stop at the first
    // failure.
    super.executeBeforeFlushTrigger(entity);
    // Each validation throws a ConstraintsValidationException that wraps a localized user error.
    // The entity is attached to the error only when it is not removed.
    if (AgileImpl.isEmptyString((String) PrimitiveAssociationSemantics.get(entity, "name", String.class, null))) {
      throw EntityOperations.isRemoved(entity) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Agile.Agile_name_is_required"))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Agile.Agile_name_is_required"), (TransientEntity) entity));
    }
    // A board that already existed, whose project set changed in this transaction and is now
    // empty, is deleted instead of validated. The early return skips the remaining checks for the
    // removed board. A new board with no projects is not deleted here.
    if (!(EntityOperations.isNew(entity)) && EntityOperations.hasChanges((TransientEntity) entity, "projects") && QueryOperations.isEmpty(AssociationSemantics.getToMany(entity, "projects"))) {
      EntityOperations.remove(entity);
      return;
    }
    // The name is trimmed before the slash check, so surrounding whitespace is dropped from the
    // stored name.
    PrimitiveAssociationSemantics.set(entity, "name", AgileImpl.trimString((String) PrimitiveAssociationSemantics.get(entity, "name", String.class, null)), String.class);
    // A slash anywhere in the trimmed name rejects the flush.
    if (((String) PrimitiveAssociationSemantics.get(entity, "name", String.class, null)).contains("/")) {
      throw EntityOperations.isRemoved(entity) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Agile.Agile_name_cannot_contain_the_slash_symbol"))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Agile.Agile_name_cannot_contain_the_slash_symbol"), (TransientEntity) entity));
    }
    // The column field must be a single-value state or enum field; the error names the field
    // through getNamePresentation.
    if (!(AgileImpl.isSupportedColumnsField(AssociationSemantics.getToOne(entity, "statePrototype")))) {
      throw EntityOperations.isRemoved(entity) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Agile.Unsupported_columns_field_type_detected", ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "statePrototype"), "AbstractCustomFieldPrototype")).getNamePresentation(AssociationSemantics.getToOne(entity, "statePrototype"))))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Agile.Unsupported_columns_field_type_detected", ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "statePrototype"), "AbstractCustomFieldPrototype")).getNamePresentation(AssociationSemantics.getToOne(entity, "statePrototype"))), (TransientEntity) entity));
    }
    // The sprint field must be a single-value or multi-value version field.
    if (!(AgileImpl.isSupportedVersionField(AssociationSemantics.getToOne(entity, "versionPrototype")))) {
      throw EntityOperations.isRemoved(entity) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Agile.Unsupported_version_field_type_detected", ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "versionPrototype"), "AbstractCustomFieldPrototype")).getNamePresentation(AssociationSemantics.getToOne(entity, "versionPrototype"))))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Agile.Unsupported_version_field_type_detected", ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "versionPrototype"), "AbstractCustomFieldPrototype")).getNamePresentation(AssociationSemantics.getToOne(entity, "versionPrototype"))), (TransientEntity) entity));
    }
    // Both limits must be at least 1. initLimits and the constructor make new boards pass these
    // checks; edits that set 0 or a negative value fail here.
    if ((Integer) PrimitiveAssociationSemantics.get(entity, "maxSwimlines", Integer.class, null) < 1) {
      throw EntityOperations.isRemoved(entity) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Agile.Max_swimlanes_can_not_be_smaller_then_1"))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Agile.Max_swimlanes_can_not_be_smaller_then_1"), (TransientEntity) entity));
    }
    if ((Integer) PrimitiveAssociationSemantics.get(entity, "maxTasksPerColumn", Integer.class, null) < 1) {
      throw EntityOperations.isRemoved(entity) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Agile.Max_tasks_per_column_can_not_be_smaller_then_1"))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Agile.Max_tasks_per_column_can_not_be_smaller_then_1"), (TransientEntity) entity));
    }
  }

  /**
   * Replaces each limit below 1 with its default, so stored values of 0 and 0 become 10 swimlanes
   * and 30 tasks per column. Values of 1 or more are kept.
   */
  public void initLimits(Entity entity) {
    if ((Integer) PrimitiveAssociationSemantics.get(entity, "maxSwimlines", Integer.class, null) < 1) {
      PrimitiveAssociationSemantics.set(entity, "maxSwimlines", DEFAULT_MAX_SWIMLINES, Integer.class);
    }
    if ((Integer) PrimitiveAssociationSemantics.get(entity, "maxTasksPerColumn", Integer.class, null) < 1) {
      PrimitiveAssociationSemantics.set(entity, "maxTasksPerColumn", DEFAULT_MAX_TASKS_PER_COLUMN, Integer.class);
    }
  }

  /**
   * True when at least one column bundle has an unfinished user action job. copyColumnsBundle uses
   * this to refuse to start a second copy while one is still running.
   */
  public boolean isColumnsBundlesAreBeingCopied(Entity entity) {
    return !(QueryOperations.isEmpty(Sequence.fromIterable(AgileExt.getAllColumnBundles(entity)).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return ((UserActionJobContainer) ServiceLocator.getBean("userActionJobContainer")).hasNotFinishedJobForEntity(it);
      }
    })));
  }

  /**
   * True only if every column bundle reports isEditable for the current user.
   */
  public boolean hasUpdateAccessToAllColumnBundles(Entity entity) {
    return Sequence.fromIterable(AgileExt.getAllColumnBundles(entity)).all(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return ((BundleImpl) DnqUtils.getPersistentClassInstance(it, "Bundle")).isEditable(it);
      }
    });
  }

  /**
   * Copying is offered only when the board uses exactly one column bundle and the user can edit
   * it. copyColumnsBundle copies just the first bundle, so with one bundle that copy covers the
   * whole board.
   */
  public boolean canCopyColumnBundle(Entity entity) {
    return QueryOperations.getSize(AgileExt.getAllColumnBundles(entity)) == 1 && ((AgileImpl) DnqUtils.getPersistentClassInstance(entity, "Agile")).hasUpdateAccessToAllColumnBundles(entity);
  }

  /**
   * Takes the state bundle usages from AgileExt, removes the board's own projects, and returns
   * true when anything is left.
   */
  public boolean hasExternalProjectsAffectedByColumns(Entity entity) {
    return !(QueryOperations.isEmpty(QueryOperations.exclude(AgileExt.getStateBundlesUsages(entity), AssociationSemantics.getToMany(entity, "projects"))));
  }

  /**
   * Steps: refuse if a copy is running; copy the first column bundle under a unique name; flush;
   * then register a background job that swaps the copy in for every project of the board. The
   * caller is expected to have checked canCopyColumnBundle.
   */
  public void copyColumnsBundle(final Entity entity) {
    if (this.isColumnsBundlesAreBeingCopied(entity)) {
      throw new LocalizedLogicException(new LocalizationObject("Agile.States_bundle_already_being_copied"));
    }
    // Only the first column bundle is copied; this method does not check how many bundles there
    // are.
    final Entity oldBundle = QueryOperations.getFirst(AgileExt.getAllColumnBundles(entity));
    // UniqueBundleNameUtil derives the copy's name from the old bundle's name.
    final String newBundleName = UniqueBundleNameUtil.generateUniqueName((String) PrimitiveAssociationSemantics.get(oldBundle, "name", String.class, null));
    final Entity newBundle = ((FieldBundleImpl) DnqUtils.getPersistentClassInstance(oldBundle, "FieldBundle")).createCopy(newBundleName, oldBundle);

    // flush the copy before starting the replacement job
    DnqUtils.getCurrentTransientSession().flush();

    ((UserActionJobContainer) ServiceLocator.getBean("userActionJobContainer")).getOrCreateJob(new Runnable() {
      // The job runs later, outside this request. It captures the board and both bundle entities,
      // and runs its work inside _Txn.run so that the replacement commits in the job's own
      // transaction.
      public void run() {
        _Txn.run(new _FunctionTypes._void_P0_E0() {
          public void invoke() {
            // The project list is read when the job runs, not when it is scheduled, so it reflects
            // the board's projects at that time.
            for (Entity project : Sequence.fromIterable(AssociationSemantics.getToMany(entity, "projects"))) {
              ((FieldBundleImpl) DnqUtils.getPersistentClassInstance(oldBundle, "FieldBundle")).replaceWithCopy(project, newBundle, oldBundle);
            }
          }
        });
      }
    }, "Coping column bundle for projects " + IterableUtils.join(Sequence.fromIterable(this.getProjects(entity)).select(new ISelector<Entity, String>() {
      // The job description lists the project names joined by commas, using
      // IssueFolderImpl.getNullName() for an unnamed project. Both bundles are also passed to
      // getOrCreateJob.
      public String select(Entity it) {
        return (String) PrimitiveAssociationSemantics.get(it, "name", String.class, IssueFolderImpl.getNullName());
      }
    }), ","), newBundle, oldBundle);
  }


  /**
   * Looks for a saved query owned by the creator whose name equals the plain backlog name. If
   * there is none, a new one with that name is created. If the name is already taken, the
   * id-suffixed name is used: a saved query with that name is reused, or one is created. Example:
   * a board "Team" over projects with short names A and B first tries "Team (A,B)" plus the
   * localized backlog suffix. If that exists, it uses "Team-<localId> (A,B)" plus the suffix.
   */
  private void initBacklog(Entity entity) {
    // find backlog by entity name and creator
    String backlogName = ((AgileImpl) DnqUtils.getPersistentClassInstance(entity, "Agile")).getBacklogName(false, entity);
    Entity backlog = getBacklog(backlogName, AssociationSemantics.getToOne(entity, "creator"));
    if (EntityOperations.equals(backlog, null)) {
      // no backlog with such name and creator found
      // create backlog with entity name

      String query = AgileExt.generateBacklogQuery(entity);
      // When AgileExt.generateBacklogQuery returns null, no backlog is created and the backlog
      // link stays unset.
      if (query != null) {
        // The new saved query is made through the creator's search request, with the generated
        // query and a null second argument, and is linked as the board's backlog.
        DirectedAssociationSemantics.setToOne(entity, "backlog", ((SearchRequestImpl) DnqUtils.getPersistentClassInstance(SearchRequestImpl.getSearchRequest(AssociationSemantics.getToOne(entity, "creator")), "SearchRequest")).save(backlogName, null, query, SearchRequestImpl.getSearchRequest(AssociationSemantics.getToOne(entity, "creator"))));
      }
    } else {
      // backlog with such name exists
      // add unique board id suffix
      backlogName = ((AgileImpl) DnqUtils.getPersistentClassInstance(entity, "Agile")).getBacklogName(true, entity);
      // The id-suffixed name is looked up first, so a backlog left from an earlier attempt for
      // this board is reused rather than duplicated.
      DirectedAssociationSemantics.setToOne(entity, "backlog", getBacklog(backlogName, AssociationSemantics.getToOne(entity, "creator")));

      // Same creation path as the first branch, but under the id-suffixed name.
      if (EntityOperations.equals(AssociationSemantics.getToOne(entity, "backlog"), null)) {
        String query = AgileExt.generateBacklogQuery(entity);
        if (query != null) {
          DirectedAssociationSemantics.setToOne(entity, "backlog", ((SearchRequestImpl) DnqUtils.getPersistentClassInstance(SearchRequestImpl.getSearchRequest(AssociationSemantics.getToOne(entity, "creator")), "SearchRequest")).save(backlogName, null, query, SearchRequestImpl.getSearchRequest(AssociationSemantics.getToOne(entity, "creator"))));
        }
      }
    }
  }

  /**
   * Builds "<base> (<short names joined by ,>)" followed by the localized backlog suffix. The base
   * is the board name, or getUniqueId when attachAgileId is true. A project without a short name
   * contributes the text "null" through string concatenation.
   */
  private String getBacklogName(boolean attachAgileId, Entity entity) {
    final String projectsSuffix = " (" + IterableUtils.join(Sequence.fromIterable(AssociationSemantics.getToMany(entity, "projects")).select(new ISelector<Entity, String>() {
      public String select(Entity p) {
        return (String) PrimitiveAssociationSemantics.get(p, "shortName", String.class, null);
      }
    }), ",") + ")";
    // WatchFolderImpl.toValidName is applied to the whole assembled string, so the stored name may
    // differ from the raw concatenation.
    return WatchFolderImpl.toValidName((attachAgileId ? getUniqueId(entity) : (String) PrimitiveAssociationSemantics.get(entity, "name", String.class, null)) + projectsSuffix + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Agile._Backlog"));

  }

  /**
   * Requires swimlaneSettings to be present; unlike setShowSwimlanes, it does not check for null.
   */
  public void disableSwimlanes(Entity entity) {
    Entity swimlaneSettings = AssociationSemantics.getToOne(entity, "swimlaneSettings");
    PrimitiveAssociationSemantics.set(swimlaneSettings, "enabled", false, Boolean.class);
  }

  /**
   * Chooses the column field in four steps. First, the first board project with a field of the
   * state type bean. Next, the first project field of any single-bundle type. Next, the first
   * existing state-type prototype anywhere. Last, a newly obtained state prototype.
   */
  private void initColumnsField(final Entity entity) {
    // A mutable holder, so that the anonymous filter below can pass the found project field back
    // to this method.
    Wrappers._T<Entity> projectCustomField = new Wrappers._T<Entity>();
    Entity firstProject = QueryOperations.getFirst(Sequence.fromIterable(((AgileImpl) DnqUtils.getPersistentClassInstance(entity, "Agile")).getProjects(entity)).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        // The filter records each project's first state-type field in the holder as it tests that
        // project. The project is accepted exactly when that field is non-null.
        projectCustomField.value = DnqUtils.cast(QueryOperations.getFirst(AgileImpl.getProjectCustomFields(it, (SingleStateFieldType) ServiceLocator.getBean("stateFieldType"))), "BundleProjectCustomField");
        return !(EntityOperations.equals(projectCustomField.value, null));
      }
    }));

    // No project was accepted, so every recorded value was null and the holder is null here. The
    // search continues over all field types.
    if (EntityOperations.equals(firstProject, null)) {
      // no project has a state field: use any single-bundle field of the projects
      for (Entity project : Sequence.fromIterable(((AgileImpl) DnqUtils.getPersistentClassInstance(entity, "Agile")).getProjects(entity))) {
        projectCustomField.value = DnqUtils.cast(QueryOperations.getFirst(Sequence.fromIterable(AssociationSemantics.getToMany(project, "fields")).where(new IWhereFilter<Entity>() {
          public boolean accept(Entity it) {
            return ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(it, "prototype"), "AbstractCustomFieldPrototype")).getType(AssociationSemantics.getToOne(it, "prototype")) instanceof SingleBundleFieldType;
          }
        })), "BundleProjectCustomField");
        if (!(EntityOperations.equals(projectCustomField.value, null))) {
          // Stops at the first project that has a single-bundle field, so project order decides
          // which field wins.
          break;
        }
      }
    }

    // Neither project scan found a field, so the choice falls back to global prototypes.
    if (EntityOperations.equals(projectCustomField.value, null)) {

      //no state in projects. Find field with state prototype inside.
      Entity stateFieldPrototype = QueryOperations.getFirst(Sequence.fromIterable(QueryOperations.queryGetAll("CustomFieldPrototype")).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          return ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(it, "AbstractCustomFieldPrototype")).getType(it) instanceof SingleStateFieldType;
        }
      }));

      if (EntityOperations.equals(stateFieldPrototype, null)) {
        // Name attempts run "State", "State2", "State3" and so on. The post-increment makes the
        // first pass append nothing, and the second pass append 2 after the counter has become 2.
        int stateFieldName = 0;
        do {
          stateFieldPrototype = ((SingleStateFieldType) ServiceLocator.getBean("stateFieldType")).getPrototype(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Agile.State") + (stateFieldName++ == 0 ? "" : stateFieldName));
          //retry with another name while the returned prototype is not a state field
        } while (!((((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(stateFieldPrototype, "AbstractCustomFieldPrototype")).getType(stateFieldPrototype) instanceof SingleStateFieldType)));

      }

      // Either an existing global state prototype or the one obtained in the loop above.
      DirectedAssociationSemantics.setToOne(entity, "statePrototype", stateFieldPrototype);
    } else {
      // Uses the prototype behind the project field found in one of the project scans.
      DirectedAssociationSemantics.setToOne(entity, "statePrototype", AssociationSemantics.getToOne(projectCustomField.value, "prototype"));
    }

  }


  /**
   * Creates one column per distinct value name across all column bundles and hides every name not
   * in DEFAULT_VISIBLE_COLUMNS. It then renumbers ordinals from 0 in sorted order and stores the
   * hidden list. It is also used by setColumnsPrototype to rebuild columns after the field
   * changes.
   */
  private void initColumnSettings(final Entity entity) {
    // Names are flattened across bundles and made distinct, so a value present in two bundles
    // yields one column.
    Iterable<String> allStateNames = Sequence.fromIterable(AgileExt.getAllColumnBundles(entity)).translate(new ITranslator2<Entity, String>() {
      public Iterable<String> translate(Entity it) {
        return Sequence.fromIterable(((FieldBundleImpl) DnqUtils.getPersistentClassInstance(it, "FieldBundle")).getElements(it)).select(new ISelector<Entity, String>() {
          public String select(Entity el) {
            return (String) PrimitiveAssociationSemantics.get(el, "name", String.class, null);
          }
        });
      }
    }).distinct();

    Collection<String> hiddenStates = CollectionSequence.fromCollection(new ArrayList<String>());
    for (String columnName : Sequence.fromIterable(allStateNames)) {
      ((AgileImpl) DnqUtils.getPersistentClassInstance(entity, "Agile")).getOrCreateColumn(columnName, entity);

      if (!(DEFAULT_VISIBLE_COLUMNS.contains(columnName))) {
        CollectionSequence.fromCollection(hiddenStates).addElement(columnName);
      }
    }

    List<Entity> sortedColumns = Sequence.fromIterable(((AgileImpl) DnqUtils.getPersistentClassInstance(entity, "Agile")).getSortedColumns(entity)).toListSequence();
    // With no columns at all, the method logs an error and returns without touching ordinals or
    // hidden states.
    if (QueryOperations.isEmpty(sortedColumns)) {
      //TODO: should automatically add states
      if (log.isErrorEnabled()) {
        log.error("Implement auto add states to projects");
      }
      return;
    }

    // Ordinals are rewritten as 0, 1, 2, … in the current sorted order, which closes gaps left by
    // the ordinals copied from field values.
    int ordinal = 0;
    for (Entity agileColumn : ListSequence.fromList(sortedColumns)) {
      PrimitiveAssociationSemantics.set(agileColumn, "ordinal", ordinal, Integer.class);
      ordinal++;
    }
    // Compares the hidden count with all columnSettings of the board, not just the names collected
    // above. Equality means that no column would be visible.
    if (CollectionSequence.fromCollection(hiddenStates).count() == AssociationSemantics.getToManySize(entity, "columnSettings")) {
      //implicitly select last four states as visible
      hiddenStates = CollectionSequence.fromCollection(hiddenStates).take(Math.max(CollectionSequence.fromCollection(hiddenStates).count() - 4, 0)).toListSequence();
    }

    AgileExt.setHiddenSates(entity, hiddenStates);

  }

  /**
   * Finds or creates the column by the board and name pair. Only a new column gets colorIndex
   * (default 0) and ordinal from the value of the column field that has the same name.
   */
  public Entity getOrCreateColumn(String name, Entity entity) {
    Entity column = AgileColumnImpl.findOrCreate(entity, name, new String[]{"agile", "name"});
    if (EntityOperations.isNew(column)) {
      Entity field = AgileExt.getFieldByName(entity, AssociationSemantics.getToOne(entity, "statePrototype"), name);
      PrimitiveAssociationSemantics.set(column, "colorIndex", PrimitiveAssociationSemantics.get(field, "colorIndex", Integer.class, 0), Integer.class);
      PrimitiveAssociationSemantics.set(column, "ordinal", PrimitiveAssociationSemantics.get(field, "ordinal", Integer.class, null), Integer.class);
    }
    return column;
  }


  /**
   * Chooses the sprint field in four steps. First, the prototype of the first project's
   * fix-for-version field. Next, the first version field from AgileExt that is attached to at
   * least one board project. Next, any existing prototype of a supported version type. Last, a new
   * multi-version prototype.
   */
  private void initVersionField(final Entity entity) {
    final Iterable<Entity> folderProjects = ((AgileImpl) DnqUtils.getPersistentClassInstance(entity, "Agile")).getProjects(entity);

    //use the fix version field of the first project that has one
    DirectedAssociationSemantics.setToOne(entity, "versionPrototype", QueryOperations.getFirst(Sequence.fromIterable(folderProjects).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity p) {
        return !(EntityOperations.equals(CheatPredefinedVersions.getFixForVersionCustomField(p), null));
      }
    }).select(new ISelector<Entity, Entity>() {
      public Entity select(Entity it) {
        return AssociationSemantics.getToOne(CheatPredefinedVersions.getFixForVersionCustomField(it), "prototype");
      }
    })));

    // This step runs only if no project has a fix-for-version field.
    if (EntityOperations.equals(AssociationSemantics.getToOne(entity, "versionPrototype"), null)) {
      //otherwise use the first version field attached to any of the projects
      DirectedAssociationSemantics.setToOne(entity, "versionPrototype", QueryOperations.getFirst(Sequence.fromIterable(AgileExt.getVersionFields(entity)).where(new IWhereFilter<Entity>() {
        public boolean accept(final Entity prototype) {
          return !(QueryOperations.isEmpty(Sequence.fromIterable(folderProjects).where(new IWhereFilter<Entity>() {
            public boolean accept(Entity project) {
              return !(EntityOperations.equals(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getProjectCustomField(project, prototype), null));
            }
          })));
        }
      })));
    }

    // This step runs only when no project-attached version field was found either.
    if (EntityOperations.equals(AssociationSemantics.getToOne(entity, "versionPrototype"), null)) {
      //otherwise use any supported version field prototype, creating one when there is none
      Entity versionFieldPrototype = QueryOperations.getFirst(Sequence.fromIterable(QueryOperations.queryGetAll("CustomFieldPrototype")).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          return AgileImpl.isSupportedVersionField(it);
        }
      }));
      if (EntityOperations.equals(versionFieldPrototype, null)) {
        int versionFieldName = 0;
        // Tries "Version", "Version2", "Version3" and so on, with the same post-increment pattern
        // as the state field. The loop ends when the prototype obtained has a single-value or
        // multi-value version type.
        do {
          versionFieldPrototype = ((MultiVersionFieldType) ServiceLocator.getBean("multiVersionFieldType")).getPrototype(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Agile.Version") + (versionFieldName++ == 0 ? "" : versionFieldName));
        } while (!(AgileImpl.isSupportedVersionField(versionFieldPrototype)));
      }
      DirectedAssociationSemantics.setToOne(entity, "versionPrototype", versionFieldPrototype);
    }
  }

  /**
   * Sets timePrototype to the default estimation field of the board's projects. If none exists, it
   * obtains a period-type prototype and then calls getProjectCustomField on that type for every
   * board project the current user may update.
   */
  public void attachDefaultEstimationField(Entity entity) {
    DirectedAssociationSemantics.setToOne(entity, "timePrototype", this.getDefaultEstimationField(entity));
    if (EntityOperations.equals(AssociationSemantics.getToOne(entity, "timePrototype"), null)) {
      // Runs the same lookup again as the line above, so a field is obtained only when neither
      // lookup found one.
      Entity estimationFieldPrototype = this.getDefaultEstimationField(entity);
      if (EntityOperations.equals(estimationFieldPrototype, null)) {
        int estimationFieldCount = 0;
        // The base name uses the default-locale message, so that isDefaultEstimationField, which
        // checks that prefix, accepts the result.
        final String estimationFieldName = ((Localizer) ServiceLocator.getBean("localizer")).getDefaultMsg("youtrack.timetracking.estimation");

        do {
          // Names are the default estimation message with a growing numeric suffix, starting with
          // no suffix. The loop stops once the returned prototype is an estimation-type field with
          // that prefix.
          estimationFieldPrototype = ((PeriodFieldType) ServiceLocator.getBean("periodFieldType")).getPrototype(estimationFieldName + (estimationFieldCount++ == 0 ? "" : estimationFieldCount));
        } while (!(isDefaultEstimationField(estimationFieldPrototype)));
        // Outside the default locale, a localizedName built from the locale's estimation message
        // is set as well, carrying a numeric suffix only after the first attempt.
        if (!(LocalizationController.isDefaultLocale())) {
          PrimitiveAssociationSemantics.set(estimationFieldPrototype, "localizedName", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("youtrack.timetracking.estimation") + (estimationFieldCount == 1 ? "" : estimationFieldCount - 1), String.class);
        }
      }

      DirectedAssociationSemantics.setToOne(entity, "timePrototype", estimationFieldPrototype);
      // Only projects where the current user has UPDATE access on the project are processed.
      for (Entity project : Sequence.fromIterable(AssociationSemantics.getToMany(entity, "projects")).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity project) {
          return ((ProjectImpl) DnqUtils.getPersistentClassInstance(project, "Project")).isAccessible(Operation.UPDATE, project);
        }
      })) {
        ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "timePrototype"), "AbstractCustomFieldPrototype")).getType(AssociationSemantics.getToOne(entity, "timePrototype")).getProjectCustomField(project, AssociationSemantics.getToOne(entity, "timePrototype"));
      }
    }
  }

  /**
   * Returns the first of the board's estimation fields whose type is the integer, float or period
   * bean and whose name starts with the default-locale estimation message. Returns null when none
   * qualifies.
   */
  public Entity getDefaultEstimationField(Entity entity) {
    return QueryOperations.getFirst(Sequence.fromIterable(AgileExt.getEstimationFields(entity)).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity fieldPrototype) {
        return AgileImpl.isDefaultEstimationField(fieldPrototype);
      }
    }));
  }

  /**
   * Creates settings only when the board has none. The new issue-based settings are bound to the
   * board through "parent", and their field is the bundle field named as the issue-type field in
   * the current locale. If no such field exists, the first bundle field is used, which may be
   * null. init runs every time, on new or existing settings.
   */
  public void initSwimlaneSettings(Entity entity) {
    if (EntityOperations.equals(AssociationSemantics.getToOne(entity, "swimlaneSettings"), null)) {
      Iterable<Entity> bundleEnumFields = AgileExt.getBundleFields(entity);
      AggregationAssociationSemantics.setOneToOne(entity, "swimlaneSettings", "parent", IssueBasedSwimlaneSettingsImpl.constructor(QueryOperations.getFirst(QueryOperations.query(bundleEnumFields, "CustomFieldPrototype", new PropertyEqual("name", ((IssueTypeSuppliedField) ServiceLocator.getBean("issueType")).getFieldName(((Localizer) ServiceLocator.getBean("localizer")).getLocale()))))));
      Entity settings = DnqUtils.cast(AssociationSemantics.getToOne(entity, "swimlaneSettings"), "IssueBasedSwimlaneSettings");
      if (EntityOperations.equals(AssociationSemantics.getToOne(settings, "field"), null)) {
        // Fallback when no bundle field carries the localized issue-type field name.
        DirectedAssociationSemantics.setToOne(settings, "field", QueryOperations.getFirst(bundleEnumFields));
      }
    }
    ((SwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "swimlaneSettings"), "SwimlaneSettings")).init(AssociationSemantics.getToOne(entity, "swimlaneSettings"));
  }

  /**
   * Same selection rule as getDefaultEstimationField. Unlike attachDefaultEstimationField it never
   * creates a prototype, so timePrototype may stay null.
   */
  private void initEstimationField(Entity entity) {
    DirectedAssociationSemantics.setToOne(entity, "timePrototype", QueryOperations.getFirst(Sequence.fromIterable(AgileExt.getEstimationFields(entity)).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return AgileImpl.isDefaultEstimationField(it);
      }
    })));
  }

  /**
   * Color coding is created only when some prototype's name starts with the priority field's name.
   * Otherwise colorCoding stays unset, and getColorCodingPrototype handles that null.
   */
  private void initColorField(Entity entity) {
    Entity prototype = QueryOperations.getFirst(QueryOperations.query(AgileExt.getPrototypes(entity), "CustomFieldPrototype", new PropertyStartsWith("name", ((IssuePrioritySuppliedField) ServiceLocator.getBean("issuePriority")).getFieldName())));

    if (!(EntityOperations.equals(prototype, null))) {
      AggregationAssociationSemantics.setOneToOne(entity, "colorCoding", "agile", FieldBasedColorCodingImpl.constructor(prototype));
    }
  }

  /**
   * The cast throws ClassCastException when the column field's type is not a
   * BundleCustomFieldType.
   */
  public BundleCustomFieldType getColumnFieldType(Entity entity) {
    return (BundleCustomFieldType) ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "statePrototype"), "AbstractCustomFieldPrototype")).getType(AssociationSemantics.getToOne(entity, "statePrototype"));
  }

  /**
   * Same cast as getColumnFieldType, applied to the sprint field's type.
   */
  public BundleCustomFieldType getVersionType(Entity entity) {
    return (BundleCustomFieldType) ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "versionPrototype"), "AbstractCustomFieldPrototype")).getType(AssociationSemantics.getToOne(entity, "versionPrototype"));
  }

  /**
   * Columns are returned in ordinal order; setColumnOrdinal and initColumnSettings keep the
   * ordinals dense.
   */
  public Iterable<Entity> getSortedColumns(Entity entity) {
    return QueryOperations.query(AssociationSemantics.getToMany(entity, "columnSettings"), "AgileColumn", new SortByProperty(null, "ordinal", true));
  }

  public Iterable<Entity> getSortedVisibleColumns(final Entity entity) {
    // The hidden list is read once, and each column is then filtered by name.
    final Iterable<String> hiddenStates = AgileExt.getHiddenStates(entity);
    return Sequence.fromIterable(((AgileImpl) DnqUtils.getPersistentClassInstance(entity, "Agile")).getSortedColumns(entity)).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return !(Sequence.fromIterable(hiddenStates).contains(PrimitiveAssociationSemantics.get(it, "name", String.class, null)));
      }
    });
  }

  /**
   * Visibility is decided by whether the column's name is in the stored hidden list.
   */
  public boolean isColumnVisible(Entity agileColumn, Entity entity) {
    return !(Sequence.fromIterable(AgileExt.getHiddenStates(entity)).contains(PrimitiveAssociationSemantics.get(agileColumn, "name", String.class, null)));
  }

  /**
   * Only a state field counts here, not an enum field; makeIssueSatisfyBacklogQuery changes
   * resolved states only when this is true.
   */
  public boolean isStateForColumns(Entity entity) {
    return ((AgileImpl) DnqUtils.getPersistentClassInstance(entity, "Agile")).getColumnFieldType(entity) instanceof SingleStateFieldType;
  }

  /**
   * Hiding appends the name to the stored list without checking whether it is already there;
   * showing subtracts it.
   */
  public void setColumnVisibility(String columnName, boolean visible, Entity entity) {
    Iterable<String> hiddenStates = AgileExt.getHiddenStates(entity);
    if (!(visible)) {
      hiddenStates = Sequence.fromIterable(hiddenStates).concat(Sequence.fromIterable(Sequence.singleton(columnName)));
    } else {
      hiddenStates = Sequence.fromIterable(hiddenStates).subtract(Sequence.fromIterable(Sequence.singleton(columnName)));
    }
    AgileExt.setHiddenSates(entity, hiddenStates);
  }

  /**
   * Moves the column to position ordinal and renumbers the others around it. Columns are matched
   * by name. Example: A0 B1 C2 D3, moving D to 1: A gets 0; at B the counter equals 1, so it skips
   * to 2 and B gets 2; C gets 3; D is skipped and then set to 1. The result is A0 D1 B2 C3.
   */
  public void setColumnOrdinal(final Entity column, final int ordinal, Entity entity) {
    int i = 0;
    for (Entity state : Sequence.fromIterable(((AgileImpl) DnqUtils.getPersistentClassInstance(entity, "Agile")).getSortedColumns(entity)).toListSequence()) {
      if (i == ordinal) {
        i++;
      }
      if (!(((String) PrimitiveAssociationSemantics.get(state, "name", String.class, null)).equals(PrimitiveAssociationSemantics.get(column, "name", String.class, null)))) {
        PrimitiveAssociationSemantics.set(state, "ordinal", i, Integer.class);
        i++;
      }
    }
    PrimitiveAssociationSemantics.set(column, "ordinal", ordinal, Integer.class);
  }

  public Entity getOrCreateSprint(@Nullable String versionName, final Entity entity) {
    // If some project's version field allows empty values and shows exactly versionName as its
    // empty text, the request means "no version", so the name is dropped.
    if (!(QueryOperations.isEmpty(QueryOperations.query(AgileExt.getAllProjectField(entity, AssociationSemantics.getToOne(entity, "versionPrototype")), "BundleProjectCustomField", new And(new PropertyEqual("canBeEmpty", true), new PropertyEqual("nullValueText", versionName)))))) {
      //we have fake version field
      versionName = null;
    }
    // With no name, a version is needed only when no project field allows empty values. Otherwise
    // the null name stays and selects the board's no-version sprint.
    if (versionName == null) {
      //no project field allows an empty value: use the first version, or create one
      if (Sequence.fromIterable(AgileExt.getAllProjectField(entity, AssociationSemantics.getToOne(entity, "versionPrototype"))).all(new IWhereFilter<Entity>() {
        public boolean accept(Entity bpcf) {
          return !((Boolean) PrimitiveAssociationSemantics.get(bpcf, "canBeEmpty", Boolean.class, null));
        }
      })) {

        // Uses the first value across all version bundles of the board.
        Entity version = DnqUtils.cast(QueryOperations.getFirst(Sequence.fromIterable(AgileExt.getAllVersionBundles(entity)).translate(new ITranslator2<Entity, Entity>() {
          public Iterable<Entity> translate(Entity it) {
            return AssociationSemantics.getToMany(it, "children");
          }
        })), "ProjectVersion");
        // No version exists anywhere, so a localized "sprint 1" is created in every editable
        // bundle and used as the name.
        if (EntityOperations.equals(version, null)) {
          versionName = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Agile.sprint_1");

          ((AgileImpl) DnqUtils.getPersistentClassInstance(entity, "Agile")).createVersionInAllAccessibleBundles(versionName, null, entity);
        } else {
          versionName = (String) PrimitiveAssociationSemantics.get(version, "name", String.class, null);
        }

      }
    }

    // An existing sprint for the name is returned directly at the end.
    Entity sprint = ((AgileImpl) DnqUtils.getPersistentClassInstance(entity, "Agile")).getSprint(versionName, entity);
    if (EntityOperations.equals(sprint, null)) {
      // sprint for such version can't be found
      // so question is does we have such version?
      Entity version = DnqUtils.cast(QueryOperations.getFirst(QueryOperations.query(Sequence.fromIterable(AgileExt.getAllVersionBundles(entity)).translate(new ITranslator2<Entity, Entity>() {
        public Iterable<Entity> translate(Entity it) {
          return AssociationSemantics.getToMany(it, "children");
        }
      }), "Field", new PropertyEqual("name", versionName))), "ProjectVersion");
      // The name is given but no such version exists. What happens next depends on whether the
      // sprint field is attached to any board project.
      if (EntityOperations.equals(version, null) && versionName != null) {
        //the sprint field is not attached to any of the board's projects

        if (QueryOperations.isEmpty(QueryOperations.intersect(this.getProjects(entity), ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "versionPrototype"), "CustomFieldPrototype")).getProjects(AssociationSemantics.getToOne(entity, "versionPrototype"))))) {
          // The message tells settings editors how to fix the board and tells everyone else to
          // contact an administrator. It is stored on the current request, if there is one.
          String errorMessage;
          if (this.canUpdateAgileSettings(entity)) {
            errorMessage = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Agile.Field_{version_field_name}_which_is_set_as_the_sprint_field_for_the_board_is_not_attached_to_any_of_its_projects_Please_update_board_settings_or_attach_this_field_to_at_least_one_of_the_board_s_projects", ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "versionPrototype"), "AbstractCustomFieldPrototype")).getNamePresentation(AssociationSemantics.getToOne(entity, "versionPrototype")));
          } else {
            errorMessage = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Agile.There_is_a_problem_with_the_board_s_configuration_and_you_have_not_enough_permissions_to_fix_it_Please_contact_your_administrator");
          }

          setVersionProblemAttribute(BaseApplication.getRequest(), "jetbrains.youtrack.agile.version_problems", errorMessage);

          //when no sprints we create fake Sprint
          sprint = this.getSprint(null, entity);
          // Falls back to the board's no-version sprint. One is created with the current time and
          // flushed if it does not exist yet.
          if (EntityOperations.equals(sprint, null)) {
            sprint = SprintImpl.constructor(entity, null, System.currentTimeMillis());
            DnqUtils.getCurrentTransientSession().flush();
          }
        } else {
          // The field is attached, so only the version is missing. The user is redirected to the
          // recent sprint, then to the no-version sprint, and finally to a newly created one. This
          // path uses a non-null name, and the getOrCreateSprint(null) call inside getActiveSprint
          // never comes back here, so the recursion ends.
          sprint = getRecentSprint(CurrentUserResidence.getResident(), entity);
          if (EntityOperations.equals(sprint, null)) {
            sprint = this.getSprint(null, entity);
          }

          if (EntityOperations.equals(sprint, null)) {
            sprint = SprintImpl.constructor(entity, null, System.currentTimeMillis());
            DnqUtils.getCurrentTransientSession().flush();
          }

          // Records a message on the request that names the missing sprint and the sprint the user
          // was sent to instead.
          setSprintNotFoundAttribute(BaseApplication.getRequest(), "jetbrains.youtrack.agile.version_problems", versionName, sprint);
        }
        return sprint;
      } else {
        // The version exists, or the name is null. A sprint is created for that name, with the
        // version's release date, or null when there is no version, and flushed so that it is
        // persisted immediately.
        Long releaseDate = (Long) PrimitiveAssociationSemantics.get(version, "releaseDate", null);
        sprint = SprintImpl.constructor(entity, versionName, releaseDate);
        DnqUtils.getCurrentTransientSession().flush();
      }
    }

    return sprint;
  }

  /**
   * Adds a version value named versionName, with releaseDate set to finishDate, to every editable
   * version bundle that lacks one. Bundles that cannot be edited are skipped without error, and
   * existing values are left as they are.
   */
  private void createVersionInAllAccessibleBundles(final String versionName, final Long finishDate, final Entity entity) {
    Sequence.fromIterable(AgileExt.getAllVersionBundles(entity)).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        if (((BundleImpl) DnqUtils.getPersistentClassInstance(it, "Bundle")).isEditable(it) && QueryOperations.isEmpty(QueryOperations.query(AssociationSemantics.getToMany(it, "children"), "Field", new PropertyEqual("name", versionName)))) {
          Entity version = DnqUtils.cast(((FieldBundleImpl) DnqUtils.getPersistentClassInstance(it, "FieldBundle")).createElement(versionName, it), "ProjectVersion");
          PrimitiveAssociationSemantics.set(version, "releaseDate", finishDate);
        }
      }
    });

  }

  /**
   * False when a bundle the user cannot edit lacks a value with that name, or when any board
   * project lacks the sprint field. Example: two bundles, one read-only that already has "S5", and
   * every project having the field: the result is true for "S5".
   */
  public boolean canCreateSprintForAllProjects(String versionName, Entity entity) {
    for (Entity bundle : Sequence.fromIterable(AgileExt.getAllVersionBundles(entity))) {
      if (!(((BundleImpl) DnqUtils.getPersistentClassInstance(bundle, "Bundle")).isEditable(bundle)) && QueryOperations.isEmpty(QueryOperations.query(AssociationSemantics.getToMany(bundle, "children"), "Field", new PropertyEqual("name", versionName)))) {
        return false;
      }
    }

    // every project must have the sprint field
    for (Entity project : Sequence.fromIterable(AssociationSemantics.getToMany(entity, "projects"))) {
      if (EntityOperations.equals(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "versionPrototype"), "CustomFieldPrototype")).getProjectCustomField(project, AssociationSemantics.getToOne(entity, "versionPrototype")), null)) {
        return false;
      }
    }

    return true;
  }

  public Entity getSprint(@Nullable String versionName, Entity entity) {
    // Matches sprints on versionName, so a null argument finds the board's no-version sprint.
    return QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(entity, "sprints"), "Sprint", new PropertyEqual("versionName", versionName)));
  }

  /**
   * Rejects an empty name or a name already used by a sprint of this board. It then adds the
   * version to editable bundles, with finish as the release date, and builds the sprint with start
   * and finish.
   */
  public Entity createSprint(@NotNull final String name, final Long start, final Long finish, final Entity entity) {
    if (AgileImpl.isEmptyString(name)) {
      throw EntityOperations.isRemoved(null) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Agile.Sprint_name_can_not_be_empty"))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Agile.Sprint_name_can_not_be_empty"), (TransientEntity) null));
    }

    // The sorted query is only tested for emptiness; this is the duplicate-name check within this
    // board.
    Iterable<Entity> sortedSprints = QueryOperations.query(QueryOperations.query(AssociationSemantics.getToMany(entity, "sprints"), "Sprint", new SortByProperty(null, "_int_element_order_Agile_sprints", true)), "", new PropertyEqual("versionName", name));
    if (!(QueryOperations.isEmpty(sortedSprints))) {
      throw EntityOperations.isRemoved(null) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Agile.Sprint_with_such_name_already_exists"))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Agile.Sprint_with_such_name_already_exists"), (TransientEntity) null));
    }

    ((AgileImpl) DnqUtils.getPersistentClassInstance(entity, "Agile")).createVersionInAllAccessibleBundles(name, finish, entity);
    Entity sprint = SprintImpl.constructor(entity, name, finish, start, finish);
    return sprint;
  }

  public Entity getIssueColumnField(Entity issue, Entity entity) {
    // Reads the issue's value for the column field and casts it to Field.
    return DnqUtils.cast(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "statePrototype"), "CustomFieldPrototype")).getValue(issue, AssociationSemantics.getToOne(entity, "statePrototype")), "Field");
  }

  public Entity getBacklog(Entity entity) {
    return AssociationSemantics.getToOne(entity, "backlog");
  }

  public boolean canCreateSprint(Entity entity) {
    // Guests can never create sprints; other users need at least one editable version bundle.
    return !(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).isGuest(CurrentUserResidence.getResident())) && !(QueryOperations.isEmpty(Sequence.fromIterable(AgileExt.getAllVersionBundles(entity)).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return ((BundleImpl) DnqUtils.getPersistentClassInstance(it, "Bundle")).isEditable(it);
      }
    })));
  }

  /**
   * Any archived project hides the board from everyone, including its creator. Otherwise the board
   * is visible to the creator, to users with READ_ISSUE in every board project when project-based
   * visibility is on, and to members of the visibleFor group.
   */
  public boolean canViewAgile(Entity entity) {
    Entity u = CurrentUserResidence.getResident();

    if (!(QueryOperations.isEmpty(QueryOperations.query(AssociationSemantics.getToMany(entity, "projects"), "Project", new PropertyEqual("archived", true))))) {
      return false;
    }

    return ((EntityOperations.equals(AssociationSemantics.getToOne(entity, "creator"), u)) || ((PrimitiveAssociationSemantics.get(entity, "visibleForProjectBased", Boolean.class, null)) && ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermissionInAllProject(Permission.READ_ISSUE, AssociationSemantics.getToMany(entity, "projects"), CurrentUserResidence.getResident())) || (QueryOperations.contains(((UserImpl) DnqUtils.getPersistentClassInstance(u, "User")).getUserGroups(u), AssociationSemantics.getToOne(entity, "visibleFor"))));
  }

  public boolean canUpdateAgileSettings(Entity entity) {
    Entity u = CurrentUserResidence.getResident();

    // Guests are always refused. Otherwise the board may be edited by the creator, by users with
    // UPDATE_PROJECT in at least one board project when project-based updating is on, or by
    // members of the updateableBy group.
    return !(((UserImpl) DnqUtils.getPersistentClassInstance(u, "User")).isGuest(u)) && ((EntityOperations.equals(AssociationSemantics.getToOne(entity, "creator"), u)) || ((PrimitiveAssociationSemantics.get(entity, "updateableByProjectBased", Boolean.class, null)) && ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermissionInAtLeastOneProject(Permission.UPDATE_PROJECT, AssociationSemantics.getToMany(entity, "projects"), CurrentUserResidence.getResident())) || (QueryOperations.contains(((UserImpl) DnqUtils.getPersistentClassInstance(u, "User")).getUserGroups(u), AssociationSemantics.getToOne(entity, "updateableBy"))));
  }

  public int getMaxTasksPerColumn(Entity entity) {
    // A stored 0 or negative value reads as the default of 30; any other value is returned as
    // stored.
    return (((Integer) PrimitiveAssociationSemantics.get(entity, "maxTasksPerColumn", Integer.class, null)) <= 0 ? DEFAULT_MAX_TASKS_PER_COLUMN : (Integer) PrimitiveAssociationSemantics.get(entity, "maxTasksPerColumn", Integer.class, null));
  }

  public int getMaxSwimlines(Entity entity) {
    // A stored 0 or negative value reads as the default of 10.
    return (((Integer) PrimitiveAssociationSemantics.get(entity, "maxSwimlines", Integer.class, null)) <= 0 ? DEFAULT_MAX_SWIMLINES : (Integer) PrimitiveAssociationSemantics.get(entity, "maxSwimlines", Integer.class, null));
  }

  public boolean isShowSwimlanes(Entity entity) {
    // Null settings mean swimlanes are off; otherwise the settings' enabled flag decides.
    return !EntityOperations.equals(AssociationSemantics.getToOne(entity, "swimlaneSettings"), null) && (Boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "swimlaneSettings"), "enabled", Boolean.class, null);
  }

  public boolean isIssueBasedSwimlane(Entity entity) {
    // True only when swimlanes are shown and the settings entity is of the issue-based type.
    return ((AgileImpl) DnqUtils.getPersistentClassInstance(entity, "Agile")).isShowSwimlanes(entity) && DnqUtils._instanceOf(AssociationSemantics.getToOne(entity, "swimlaneSettings"), "IssueBasedSwimlaneSettings");
  }

  /**
   * Existing settings are only toggled. Missing settings are created through initSwimlaneSettings
   * only when show is true; hiding with no settings does nothing.
   */
  public void setShowSwimlanes(boolean show, Entity entity) {
    if (!EntityOperations.equals(AssociationSemantics.getToOne(entity, "swimlaneSettings"), null)) {
      PrimitiveAssociationSemantics.set(AssociationSemantics.getToOne(entity, "swimlaneSettings"), "enabled", show, Boolean.class);
    } else {
      if (show) {
        ((AgileImpl) DnqUtils.getPersistentClassInstance(entity, "Agile")).initSwimlaneSettings(entity);
      }
    }
  }

  /**
   * Without settings a disabled provider is returned. With settings, creation is delegated even
   * when they are disabled.
   */
  public SwimlaneSettingsProvider getSwimlaneSettingsProvider(Entity sprint, Entity entity) {
    if (EntityOperations.equals(AssociationSemantics.getToOne(entity, "swimlaneSettings"), null)) {
      return new SwimlanesDisabledSettingsProvider(sprint);
    }
    return ((SwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "swimlaneSettings"), "SwimlaneSettings")).getSettingsProvider(sprint, AssociationSemantics.getToOne(entity, "swimlaneSettings"));
  }

  public boolean isSwimlane(Entity issue, Entity entity) {
    // Settings are consulted only when swimlanes are shown; otherwise no issue is a swimlane.
    if (((AgileImpl) DnqUtils.getPersistentClassInstance(entity, "Agile")).isShowSwimlanes(entity)) {
      return ((SwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "swimlaneSettings"), "SwimlaneSettings")).isSwimlane(issue, AssociationSemantics.getToOne(entity, "swimlaneSettings"));
    }
    return false;
  }

  public Entity getLastSptint(final Entity entity) {
    // Archived versions are included. Among pairs that have a sprint, the last one in
    // VersionSprintComparator order supplies the result.
    final Iterable<Tuples._2<Entity, Entity>> versions = ((AgileImpl) DnqUtils.getPersistentClassInstance(entity, "Agile")).getVersions(true, entity);
    final Tuples._2<Entity, Entity> pair = Sequence.fromIterable(versions).where(new IWhereFilter<Tuples._2<Entity, Entity>>() {
      @Override
      public boolean accept(Tuples._2<Entity, Entity> pair) {
        return !EntityOperations.equals(pair._1(), null);
      }
    }).last();
    if (pair != null) {
      // The pair holds the version and the sprint in that order; _1() is the sprint.
      return pair._1();
    } else {
      return null;
    }
  }

  // pairs of a version and its sprint (or null), ordered by VersionSprintComparator
  public SortedSet<Tuples._2<Entity, Entity>> getVersions(final boolean withArchived, Entity entity) {
    // Maps each sprint's versionName to the sprint; when two sprints share a name, the later one
    // in the loop replaces the earlier.
    Map<String, Entity> versionToSprint = new HashMap<String, Entity>();
    for (Entity sprint : Sequence.fromIterable(AssociationSemantics.getToMany(entity, "sprints"))) {
      versionToSprint.put(PrimitiveAssociationSemantics.get(sprint, "versionName", String.class, null), sprint);
    }
    // Pairs that the comparator treats as equal collapse into one entry in the TreeSet.
    SortedSet<Tuples._2<Entity, Entity>> res = new TreeSet<Tuples._2<Entity, Entity>>(VersionSprintComparator.COMPARATOR);
    for (Entity version : Sequence.fromIterable(AgileExt.getAllVersionBundles(entity)).translate(new ITranslator2<Entity, Entity>() {
      public Iterable<Entity> translate(Entity bundle) {
        return AssociationSemantics.getToMany(bundle, "children");
      }
    }).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        // Archived versions are excluded unless withArchived is true. Versions that are parameters
        // of an unfinished user action job are always excluded.
        return (!(PrimitiveAssociationSemantics.get(DnqUtils.cast(it, "ProjectVersion"), "archived", Boolean.class, null)) || withArchived) && !(((UserActionJobContainer) ServiceLocator.getBean("userActionJobContainer")).hasNotFinishedJobForParams(it));
      }
    })) {
      String versionName = (String) PrimitiveAssociationSemantics.get(version, "name", String.class, null);
      // A version without a matching sprint is paired with null. Matching is by name, so
      // same-named versions in different bundles get the same sprint.
      res.add(MultiTuple.from(DnqUtils.cast(version, "ProjectVersion"), versionToSprint.get(versionName)));
    }
    return res;
  }

  public Entity makeSwimlane(Entity issue, Entity entity) {
    // Delegation happens only when swimlanes are shown; the issue is returned either way, so
    // callers can chain.
    if (isShowSwimlanes(entity)) {
      ((SwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "swimlaneSettings"), "SwimlaneSettings")).makeSwimlane(issue, AssociationSemantics.getToOne(entity, "swimlaneSettings"));
    }
    return issue;
  }

  public Entity tryMakeTask(Entity issue, Entity entity) {
    try {
      // Any exception from setting the Task type is swallowed, so this never fails; the same issue
      // is returned.
      IssueTypeService.setType(issue, IssueTypeSuppliedField.Types.TASK.presentation(), false);
    } catch (Exception e) {
      // the issue keeps its type
    }
    return issue;
  }

  /**
   * The issue and its subtasks are first made to match the backlog query. The subtask link to a
   * parent is then cleared or set, and finally the issue is placed in the backlog after prev. The
   * board must have a backlog.
   */
  public void moveIssueToBacklog(@NotNull Entity issue, @Nullable Entity parent, @Nullable Entity prev, Entity entity) {
    ((AgileImpl) DnqUtils.getPersistentClassInstance(entity, "Agile")).makeIssueSatisfyBacklogQuery(issue, entity);

    if (EntityOperations.equals(parent, null)) {
      // With no parent, the issue's inward subtask links are cleared, so it is no longer anyone's
      // subtask.
      IssueLinkPrototypeUtil.clearLinks(issue, ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(((IssueLinkTypeAux) ServiceLocator.getBean("issueLinkTypeAux")).getSubtask(), "IssueLinkPrototype")).getDirectedLink(LinkDirection.INWARD, ((IssueLinkTypeAux) ServiceLocator.getBean("issueLinkTypeAux")).getSubtask()));
    } else {
      ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(((IssueLinkTypeAux) ServiceLocator.getBean("issueLinkTypeAux")).getSubtask(), "IssueLinkPrototype")).link(parent, issue, ((IssueLinkTypeAux) ServiceLocator.getBean("issueLinkTypeAux")).getSubtask());
    }
    ((IssueFolderImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "backlog"), "IssueFolder")).moveIssue(issue, prev, AssociationSemantics.getToOne(entity, "backlog"));
  }

  /**
   * Makes the issue and every subtask satisfy the backlog's saved query. Then, for the top issue
   * only, a resolved state is swapped for an unresolved one when the columns are states.
   */
  private void makeIssueSatisfyBacklogQuery(Entity issue, final Entity entity) {
    IssueExt.forItAndAllSubtasks(issue, new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(Entity it) {
        IssueExt.makeSatisfyQuery(it, ((SavedQueryImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "backlog"), "SavedQuery")).getQuery(AssociationSemantics.getToOne(entity, "backlog")));
      }
    });

    if (((AgileImpl) DnqUtils.getPersistentClassInstance(entity, "Agile")).isStateForColumns(entity) && IssueExt.isResolved(issue, AssociationSemantics.getToOne(entity, "statePrototype"))) {
      //a resolved issue gets an unresolved state, preferably one shown as a column

      final Iterable<Entity> possibleIssueStates = IssueExt.getPossibleStates(issue, AssociationSemantics.getToOne(entity, "statePrototype"));
      final Iterable<String> visibleColumns = Sequence.fromIterable(this.getSortedVisibleColumns(entity)).select(new ISelector<Entity, String>() {
        public String select(Entity it) {
          return (String) PrimitiveAssociationSemantics.get(it, "name", String.class, null);
        }
      });

      // Prefers an unresolved state that is also a visible column, so that the issue lands in a
      // column the board shows.
      Entity state = QueryOperations.getFirst(Sequence.fromIterable(possibleIssueStates).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          return !((Boolean) PrimitiveAssociationSemantics.get(it, "isResolved", Boolean.class, null)) && Sequence.fromIterable(visibleColumns).contains(PrimitiveAssociationSemantics.get(it, "name", String.class, null));
        }
      }));

      if (EntityOperations.equals(state, null)) {
        // Fallback is any unresolved state; if there is none, the resolved state is kept.
        state = QueryOperations.getFirst(QueryOperations.query(possibleIssueStates, "State", new UnaryNot(new PropertyEqual("isResolved", true))));
      }

      if (!(EntityOperations.equals(state, null))) {
        ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "statePrototype"), "CustomFieldPrototype")).setValue(issue, state, AssociationSemantics.getToOne(entity, "statePrototype"));
      }
    }
  }

  public void setVersion(@NotNull Entity issue, @Nullable final String versionName, final Entity entity) {
    // Applied to the issue and every subtask in turn. A failing check on one issue throws and
    // stops the loop at that issue.
    IssueExt.forItAndAllSubtasks(issue, new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(Entity it) {
        // Each issue uses the sprint field as configured in its own project.
        Entity versionField = DnqUtils.cast(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "versionPrototype"), "CustomFieldPrototype")).getProjectCustomField(AssociationSemantics.getToOne(it, "project"), AssociationSemantics.getToOne(entity, "versionPrototype")), "BundleProjectCustomField");
        if (versionName != null) {
          // Only a non-null name is checked; it throws if the project lacks the field or the
          // field's bundle lacks that value.
          AgileImpl.assertCanMoveToSprint(it, AssociationSemantics.getToOne(entity, "versionPrototype"), versionName);
        }
        // A null name resolves to null, and that single null value is passed to setValues.
        Entity version = ((AgileImpl) DnqUtils.getPersistentClassInstance(entity, "Agile")).resolveVersionByName(versionName, versionField, entity);
        ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "versionPrototype"), "CustomFieldPrototype")).setValues(it, Sequence.singleton(version), AssociationSemantics.getToOne(entity, "versionPrototype"));
      }
    });
  }

  /**
   * Returns the version that the project field creates or finds for the name. It returns null when
   * the field cannot take the name, or when the name is null.
   */
  private Entity resolveVersionByName(String versionName, Entity versionField, Entity entity) {
    // the field creates or finds the version when it can take the name as a value
    if (((BundleProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(versionField, "BundleProjectCustomField")).canCreateValueFromString(versionName, versionField) && versionName != null) {
      return DnqUtils.cast(((BundleProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(versionField, "BundleProjectCustomField")).createValueFromString(versionName, versionField), "ProjectVersion");
    } else {
      return null;
    }
  }

  public Entity getRecentSprint(Entity user, Entity entity) {
    // Starts from the sprint this user last visited on the board, taken from the user's agile
    // profile.
    Entity sprint = ((AgileUserProfileImpl) DnqUtils.getPersistentClassInstance(AgileUserProfileImpl.getAgileUserProfile(user), "AgileUserProfile")).getLastVisitedSprint(entity, AgileUserProfileImpl.getAgileUserProfile(user));

    if (!(EntityOperations.equals(sprint, null))) {
      // The visited sprint is kept only if it is for an actual version and none of its versions is
      // a parameter of an unfinished job.
      if (((SprintImpl) DnqUtils.getPersistentClassInstance(sprint, "Sprint")).isForActualVersion(sprint) && !(((UserActionJobContainer) ServiceLocator.getBean("userActionJobContainer")).hasNotFinishedJobForParams(Sequence.fromIterable(((SprintImpl) DnqUtils.getPersistentClassInstance(sprint, "Sprint")).getVersions(sprint)).toGenericArray(Entity.class)))) {
        return sprint;
      }
    }

    return ((AgileImpl) DnqUtils.getPersistentClassInstance(entity, "Agile")).getActiveSprint(user, entity);
  }

  public Entity getActiveSprint(Entity user, Entity entity) {
    // Candidates are non-archived sprints whose start is at or before now and whose finish is at
    // or after now, compared at millisecond precision.
    Entity sprint = QueryOperations.getFirst(Sequence.fromIterable(QueryOperations.query(QueryOperations.query(Sequence.fromIterable(AssociationSemantics.getToMany(entity, "sprints")).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return !(((SprintImpl) DnqUtils.getPersistentClassInstance(it, "Sprint")).isArchived(it)) && DateTimeOperations.compare((Long) PrimitiveAssociationSemantics.get(it, "start", null), CompareType.LE, System.currentTimeMillis(), DateTimeFieldType.millisOfSecond()) && DateTimeOperations.compare((Long) PrimitiveAssociationSemantics.get(it, "finish", null), CompareType.GE, System.currentTimeMillis(), DateTimeFieldType.millisOfSecond());
      }
    }), "Sprint", new SortByProperty(null, "start", true)), "Sprint", new SortByProperty(null, "finish", true))).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity s) {
        // The same validity rule as getRecentSprint: an actual version and no unfinished job on
        // its versions.
        return ((SprintImpl) DnqUtils.getPersistentClassInstance(s, "Sprint")).isForActualVersion(s) && !(((UserActionJobContainer) ServiceLocator.getBean("userActionJobContainer")).hasNotFinishedJobForParams(Sequence.fromIterable(((SprintImpl) DnqUtils.getPersistentClassInstance(s, "Sprint")).getVersions(s)).toGenericArray(Entity.class)));
      }
    }));
    if (EntityOperations.equals(sprint, null)) {
      // If no sprint is running now, the no-version path of getOrCreateSprint is used, which may
      // create and flush a sprint.
      sprint = ((AgileImpl) DnqUtils.getPersistentClassInstance(entity, "Agile")).getOrCreateSprint(null, entity);
    }
    return sprint;
  }

  public Entity getWIPLimit(final Entity column, Entity entity) {
    // The limit is found by its column link alone, across all WIPLimit entities.
    return QueryOperations.getFirst(QueryOperations.query(null, "WIPLimit", new LinkEqual("column", column)));
  }

  /**
   * A limit is created only when at least one bound is given. When a limit exists, both bounds are
   * written, so a null bound is passed to setMin or setMax as given.
   */
  public void setWIPLimit(Entity column, Integer min, Integer max, Entity entity) {
    Entity limit = ((AgileImpl) DnqUtils.getPersistentClassInstance(entity, "Agile")).getWIPLimit(column, entity);
    if (EntityOperations.equals(limit, null) && (min != null || max != null)) {
      limit = WIPLimitImpl.getOrCreateWipLimit(column);
      // Flushes right after creation, before the bounds are set.
      DnqUtils.getCurrentTransientSession().flush();
    }
    if (!(EntityOperations.equals(limit, null))) {
      ((WIPLimitImpl) DnqUtils.getPersistentClassInstance(limit, "WIPLimit")).setMin(min, limit);
      ((WIPLimitImpl) DnqUtils.getPersistentClassInstance(limit, "WIPLimit")).setMax(max, limit);
    }
  }

  public Iterable<Entity> getSortedGroupsForVisibility(Entity entity) {
    // Delegates to UserGroupImpl with this board's projects.
    return UserGroupImpl.getSortedGroupsForVisibility(AssociationSemantics.getToMany(entity, "projects"));
  }

  public Entity getDefaultProjectToCreateIssue(final Entity entity) {
    // Returns the first board project where the current user may create issues, or null if there
    // is none.
    return QueryOperations.getFirst(((AgileImpl) DnqUtils.getPersistentClassInstance(entity, "Agile")).getProjectsWithCreateIssueRights(entity));
  }

  public Iterable<Entity> getProjectsWithCreateIssueRights(final Entity entity) {
    return Sequence.fromIterable(((AgileImpl) DnqUtils.getPersistentClassInstance(entity, "Agile")).getProjects(entity)).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.CREATE_ISSUE, it, CurrentUserResidence.getResident());
      }
    });
  }

  /**
   * Returns the live many-to-many "projects" link; other methods use it to iterate and to build
   * queries.
   */
  public Iterable<Entity> getProjects(Entity entity) {
    return AssociationSemantics.getToMany(entity, "projects");
  }

  public String getName(Entity entity) {
    return (String) PrimitiveAssociationSemantics.get(entity, "name", String.class, null);
  }

  public String getUniqueId(Entity entity) {
    // Builds "<name>-<localId>", for example "Team-42". findAgile parses the part after the last
    // hyphen, so names that contain hyphens still round-trip.
    return ((AgileImpl) DnqUtils.getPersistentClassInstance(entity, "Agile")).getName(entity) + "-" + entity.getId().getLocalId();
  }

  /**
   * Does nothing if the prototype is unchanged. Otherwise it clears the hidden list, removes every
   * column, and rebuilds the columns from the new field.
   */
  public void setColumnsPrototype(@NotNull final Entity prototype, Entity entity) {
    if (!(EntityOperations.equals(prototype, AssociationSemantics.getToOne(entity, "statePrototype")))) {
      // The new prototype must be set before initColumnSettings, because getOrCreateColumn reads
      // color and ordinal through statePrototype.
      DirectedAssociationSemantics.setToOne(entity, "statePrototype", prototype);
      AgileExt.setHiddenSates(entity, Sequence.fromIterable(Collections.<String>emptyList()));

      Sequence.fromIterable(AssociationSemantics.getToMany(entity, "columnSettings")).visitAll(new IVisitor<Entity>() {
        public void visit(Entity it) {
          // Old columns are removed first, so each rebuilt column is created fresh and takes its
          // color and ordinal from the new field.
          EntityOperations.remove(it);
        }
      });

      this.initColumnSettings(entity);
    }
  }

  public String getProjectsList(Entity entity) {
    // The separator follows each project except the last. With three projects, count 0 and 1 pass
    // the check against size − 1 = 2, giving "A, B, C" with the localized comma.
    int count = 0;
    StringBuilder builder = new StringBuilder();
    for (Entity project : Sequence.fromIterable(AssociationSemantics.getToMany(entity, "projects"))) {
      builder.append((String) PrimitiveAssociationSemantics.get(project, "name", String.class, IssueFolderImpl.getNullName()));
      if (count++ < AssociationSemantics.getToManySize(entity, "projects") - 1) {
        builder.append(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Agile.comma_space"));
      }
    }
    return builder.toString();
  }


  /**
   * Static factories need the instance registered by run; they fetch it and delegate to
   * _constructor.
   */
  public static Entity constructor(final String name, final String query, final Iterable<Entity> projects, final Entity creator) {
    return ((AgileImpl) DnqUtils.getPersistentClassInstance(null, AgileImpl.__ENTITY_TYPE__))._constructor(name, query, projects, creator, AgileImpl.__ENTITY_TYPE__);
  }

  /**
   * Single-project variant of the factory.
   */
  public static Entity constructor(final String name, final String query, final Entity project, final Entity creator) {
    return ((AgileImpl) DnqUtils.getPersistentClassInstance(null, AgileImpl.__ENTITY_TYPE__))._constructor(name, query, project, creator, AgileImpl.__ENTITY_TYPE__);
  }

  /**
   * Variant that names the board after the project and stores no query.
   */
  public static Entity constructor(final Entity project, final Entity creator) {
    return ((AgileImpl) DnqUtils.getPersistentClassInstance(null, AgileImpl.__ENTITY_TYPE__))._constructor(project, creator, AgileImpl.__ENTITY_TYPE__);
  }

  public static boolean isSupportedVersionField(Entity prototype) {
    // Used both to validate the sprint field before flush and to pick or create one in
    // initVersionField.
    CustomFieldType fieldType = ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getType(prototype);
    return fieldType instanceof SingleVersionFieldType || fieldType instanceof MultiVersionFieldType;
  }

  public static boolean isSupportedColumnsField(Entity prototype) {
    // The same column-field rule that executeBeforeFlushTrigger enforces.
    CustomFieldType fieldType = ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getType(prototype);
    return fieldType instanceof SingleStateFieldType || fieldType instanceof SingleEnumFieldType;
  }

  public static boolean isEstimationField(Entity prototype) {
    // Compares the prototype's type by identity with the integer, float and period field type
    // beans.
    return ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getType(prototype) == (IntegerFieldType) ServiceLocator.getBean("integerFieldType") || ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getType(prototype) == (FloatFieldType) ServiceLocator.getBean("floatFieldType") || ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getType(prototype) == (PeriodFieldType) ServiceLocator.getBean("periodFieldType");
  }

  private static boolean isDefaultEstimationField(Entity prototype) {
    // An estimation-type field counts as the default when its name starts with the default-locale
    // estimation message, so suffixed names such as "…2" also match.
    return AgileImpl.isEstimationField(prototype) && (PrimitiveAssociationSemantics.get(prototype, "name", String.class, null)).startsWith(((Localizer) ServiceLocator.getBean("localizer")).getDefaultMsg("youtrack.timetracking.estimation"));
  }

  public static boolean isEmptyString(String text) {
    // Only null and "" count as empty; a name of spaces passes.
    return (text == null) || (text.length() == 0);
  }

  /**
   * Returns null for null input; otherwise returns String.trim of the text.
   */
  public static String trimString(String text) {
    if (text == null) {
      return null;
    }

    String trimmed = text.trim();
    return trimmed;
  }

  /**
   * Looks for a saved query owned by the user whose name matches exactly; returns null if there is
   * none.
   */
  private static Entity getBacklog(String backlogName, Entity creator) {
    return QueryOperations.getFirst(QueryOperations.query(SavedQueryImpl.getSavedQueries(creator), "SavedQuery", new PropertyEqual("name", backlogName)));
  }

  /**
   * Finds a user's backlog for a project by the default single-project name.
   */
  public static Entity getBacklog(Entity project, Entity user) {
    return getBacklog(getBacklogDefaultName(project), user);
  }

  /**
   * The backlog name a board made for this project alone gets (see getBacklogName).
   */
  public static String getBacklogDefaultName(Entity project) {
    // Example: project "Alpha" with short name "AL" gives toValidName("Alpha (AL)" plus the
    // localized backlog suffix). This equals getBacklogName(false) for a one-project board named
    // after that project.
    return WatchFolderImpl.toValidName((String) PrimitiveAssociationSemantics.get(project, "name", String.class, IssueFolderImpl.getNullName()) + " (" + (String) PrimitiveAssociationSemantics.get(project, "shortName", String.class, null) + ")" + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Agile._Backlog"));
  }

  /**
   * Returns the project fields whose prototype type is the same instance as type.
   */
  public static Iterable<Entity> getProjectCustomFields(final Entity p, final CustomFieldType type) {
    return Sequence.fromIterable(AssociationSemantics.getToMany(p, "fields")).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(it, "prototype"), "AbstractCustomFieldPrototype")).getType(AssociationSemantics.getToOne(it, "prototype")) == type;
      }
    });
  }

  /**
   * Accepts either a unique id such as "Team-42" or a plain board name. The text after the last
   * hyphen is parsed as the local id. Without a hyphen, lastIndexOf gives -1, so the whole string
   * is parsed, and "123" is read as id 123. A board found by id but not viewable gives null
   * without any name lookup.
   */
  public static Entity findAgile(@Nullable String agileUniqueName) {
    if (AgileImpl.isEmptyString(agileUniqueName)) {
      return null;
    }
    try {
      long localId = Long.parseLong(StringUtils.substring(agileUniqueName, agileUniqueName.lastIndexOf("-") + 1));
      int typeId = ((PersistentEntityStore) ServiceLocator.getBean("persistentEntityStore")).getEntityTypeId(__ENTITY_TYPE__, false);
      PersistentEntityId id = new PersistentEntityId(typeId, localId);
      Entity agile = DnqUtils.fromPersistentId(id);
      if (EntityOperations.equals(agile, null) || !(((AgileImpl) DnqUtils.getPersistentClassInstance(agile, "Agile")).canViewAgile(agile))) {
        return null;
      }
      return agile;
    } catch (NumberFormatException e) {
      Iterable<Entity> entities = QueryOperations.query(null, "Agile", new PropertyEqual("name", agileUniqueName));
      entities = Sequence.fromIterable(entities).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          return ((AgileImpl) DnqUtils.getPersistentClassInstance(it, "Agile")).canViewAgile(it);
        }
      });
      return QueryOperations.getFirst(entities);
    }
  }

  /**
   * Returns the first board whose only project is the given one, or null. All boards are scanned,
   * without a visibility check.
   */
  public static Entity getMostSuitableAgile(@NotNull final Entity project) {

    return QueryOperations.getFirst(Sequence.fromIterable(QueryOperations.queryGetAll("Agile")).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return QueryOperations.contains(((AgileImpl) DnqUtils.getPersistentClassInstance(it, "Agile")).getProjects(it), project) && QueryOperations.getSize(((AgileImpl) DnqUtils.getPersistentClassInstance(it, "Agile")).getProjects(it)) == 1;
      }
    }));
  }

  public static Iterable<Entity> getReadableAgiles() {
    // Applies canViewAgile to every board for the current user.
    return Sequence.fromIterable(QueryOperations.queryGetAll("Agile")).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return ((AgileImpl) DnqUtils.getPersistentClassInstance(it, "Agile")).canViewAgile(it);
      }
    });
  }

  /**
   * Throws when the issue's project lacks the sprint field, or when that field's bundle has no
   * value named sprintName. Draft issues get a "cannot create" message instead of a "cannot move"
   * one.
   */
  public static void assertCanMoveToSprint(Entity issue, Entity customFieldPrototype, String sprintName) {
    Entity projectCustomField = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(customFieldPrototype, "CustomFieldPrototype")).getProjectCustomField(AssociationSemantics.getToOne(issue, "project"), customFieldPrototype);

    String customFieldName = ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(customFieldPrototype, "AbstractCustomFieldPrototype")).getNamePresentation(customFieldPrototype);

    if (EntityOperations.equals(projectCustomField, null)) {
      if (((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isDraft(issue)) {
        throw EntityOperations.isRemoved(issue) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Agile.Cannot_create_issue_in_the_current_sprint_because_there_is_no_field_{field_name}_in_the_{project_name}_project_You_should_attach_field_{field_name}_to_the_project", customFieldName, PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(issue, "project"), "name", String.class, IssueFolderImpl.getNullName()), customFieldName))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Agile.Cannot_create_issue_in_the_current_sprint_because_there_is_no_field_{field_name}_in_the_{project_name}_project_You_should_attach_field_{field_name}_to_the_project", customFieldName, PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(issue, "project"), "name", String.class, IssueFolderImpl.getNullName()), customFieldName), (TransientEntity) issue));
      }
      throw EntityOperations.isRemoved(issue) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Agile.Cannot_move_{issue_id}_to_the_{sprint_name}_sprint_because_there_is_no_field_{2}_in_the_project_{3}_You_should_attach_field_{4}_to_the_project", ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue), sprintName, customFieldName, PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(issue, "project"), "name", String.class, IssueFolderImpl.getNullName()), customFieldName))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Agile.Cannot_move_{issue_id}_to_the_{sprint_name}_sprint_because_there_is_no_field_{2}_in_the_project_{3}_You_should_attach_field_{4}_to_the_project", ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue), sprintName, customFieldName, PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(issue, "project"), "name", String.class, IssueFolderImpl.getNullName()), customFieldName), (TransientEntity) issue));
    }

    // The project field is cast to a bundle field to reach its values.
    Entity bundle = AssociationSemantics.getToOne(DnqUtils.cast(projectCustomField, "BundleProjectCustomField"), "bundle");
    if (QueryOperations.isEmpty(QueryOperations.query(AssociationSemantics.getToMany(bundle, "children"), "Field", new PropertyEqual("name", sprintName)))) {
      if (((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isDraft(issue)) {
        throw EntityOperations.isRemoved(issue) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Agile.Cannot_create_issue_in_the_current_sprint_because_there_is_no_{sprint_name}_version_in_the_{project_name}_project_You_should_add_value_{sprint_name}_for_field_{fix_version_field}_in_the_project", sprintName, PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(issue, "project"), "name", String.class, IssueFolderImpl.getNullName()), sprintName, customFieldName))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Agile.Cannot_create_issue_in_the_current_sprint_because_there_is_no_{sprint_name}_version_in_the_{project_name}_project_You_should_add_value_{sprint_name}_for_field_{fix_version_field}_in_the_project", sprintName, PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(issue, "project"), "name", String.class, IssueFolderImpl.getNullName()), sprintName, customFieldName), (TransientEntity) issue));
      }
      throw EntityOperations.isRemoved(issue) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Agile.Cannot_move_issue_{issue_id}_to_sprint_{1}_because_there_is_no_{sprint_name}_version_in_the_{3}_project_You_should_add_value_{4}_for_field_{5}_in_the_project", ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue), sprintName, sprintName, PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(issue, "project"), "name", String.class, IssueFolderImpl.getNullName()), sprintName, customFieldName))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Agile.Cannot_move_issue_{issue_id}_to_sprint_{1}_because_there_is_no_{sprint_name}_version_in_the_{3}_project_You_should_add_value_{4}_for_field_{5}_in_the_project", ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue), sprintName, sprintName, PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(issue, "project"), "name", String.class, IssueFolderImpl.getNullName()), sprintName, customFieldName), (TransientEntity) issue));
    }
  }

  /**
   * Throws when the issue's project lacks the column field, or when that field's bundle has no
   * value with the column's name.
   */
  public static void assertCanMoveToColumn(Entity issue, Entity columnPrototype, Entity agileColumn) {
    Entity projectCustomField = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(columnPrototype, "CustomFieldPrototype")).getProjectCustomField(AssociationSemantics.getToOne(issue, "project"), columnPrototype);

    String customFieldName = ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(columnPrototype, "AbstractCustomFieldPrototype")).getNamePresentation(columnPrototype);

    if (EntityOperations.equals(projectCustomField, null)) {
      throw EntityOperations.isRemoved(issue) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Agile.Cannot_create_issue_because_there_is_no_{column_field_name}_field_in_the_project_{1}_Before_creating_issues_you_should_attach_field_{2}to_the_project_{3}", customFieldName, PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(issue, "project"), "name", String.class, IssueFolderImpl.getNullName()), customFieldName, PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(issue, "project"), "name", String.class, IssueFolderImpl.getNullName())))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Agile.Cannot_create_issue_because_there_is_no_{column_field_name}_field_in_the_project_{1}_Before_creating_issues_you_should_attach_field_{2}to_the_project_{3}", customFieldName, PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(issue, "project"), "name", String.class, IssueFolderImpl.getNullName()), customFieldName, PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(issue, "project"), "name", String.class, IssueFolderImpl.getNullName())), (TransientEntity) issue));
    }

    Entity bundle = AssociationSemantics.getToOne(DnqUtils.cast(projectCustomField, "BundleProjectCustomField"), "bundle");
    if (QueryOperations.isEmpty(QueryOperations.query(AssociationSemantics.getToMany(bundle, "children"), "Field", new PropertyEqual("name", (String) PrimitiveAssociationSemantics.get(agileColumn, "name", String.class, null))))) {
      String columnPresentation = ((AgileColumnImpl) DnqUtils.getPersistentClassInstance(agileColumn, "AgileColumn")).getPresentation(agileColumn);
      throw EntityOperations.isRemoved(issue) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Agile.Cannot_create_issue_on_the_board_because_there_is_no_{column_name}_{field_name}_in_the_{project_name}_project_Before_creating_issues_you_should_add_{3}_value_to_the_project", columnPresentation, customFieldName, PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(issue, "project"), "name", String.class, IssueFolderImpl.getNullName()), columnPresentation))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Agile.Cannot_create_issue_on_the_board_because_there_is_no_{column_name}_{field_name}_in_the_{project_name}_project_Before_creating_issues_you_should_add_{3}_value_to_the_project", columnPresentation, customFieldName, PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(issue, "project"), "name", String.class, IssueFolderImpl.getNullName()), columnPresentation), (TransientEntity) issue));
    }
  }

  /**
   * Splits on "/", so "a/b" gives ["a","b"], and null or "" gives an empty sequence. Java's split
   * drops trailing empty strings, so "a/" gives ["a"].
   */
  static Iterable<String> toValuesSequence(String value) {
    if (value == null || value.length() == 0) {
      return Sequence.fromIterable(Collections.<String>emptyList());
    } else {
      return Sequence.fromArray(value.split("/"));
    }
  }

  static String toValuesString(Iterable<String> values) {
    // Inverse of toValuesSequence: an empty sequence gives null, otherwise the values are joined
    // with "/". ["a","b"] becomes "a/b" and converts back to the same list.
    return Sequence.fromIterable(values).isEmpty() ? null : IterableUtils.join(Sequence.fromIterable(values), "/");
  }

  /**
   * Unions the value names over the projects in first-seen order, and a LinkedHashSet drops
   * repeats. Bundle fields contribute their sorted value names; user fields contribute the logins
   * of users who are not banned, with "<no user>" when a login is null. Projects without the
   * field, and other field kinds, add nothing.
   */
  public static Iterable<String> getPossibleValues(Iterable<Entity> projects, Entity prototype) {
    Set<String> result = new LinkedHashSet<String>();
    for (Entity projectItem : Sequence.fromIterable(projects)) {
      Entity pcf = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getProjectCustomField(projectItem, prototype);
      if (!(EntityOperations.equals(pcf, null))) {
        if (DnqUtils._instanceOf(pcf, "BundleProjectCustomField")) {
          SetSequence.fromSet(result).addSequence(Sequence.fromIterable(((FieldBundleImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(DnqUtils.cast(pcf, "BundleProjectCustomField"), "bundle"), "FieldBundle")).getSorted(AssociationSemantics.getToOne(DnqUtils.cast(pcf, "BundleProjectCustomField"), "bundle"))).select(new ISelector<Entity, String>() {
            public String select(Entity it) {
              return (String) PrimitiveAssociationSemantics.get(it, "name", String.class, null);
            }
          }));
        } else {
          if (DnqUtils._instanceOf(pcf, "UserProjectCustomField")) {
            SetSequence.fromSet(result).addSequence(Sequence.fromIterable(UserImpl.filterBanned(((UsersBundleImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(DnqUtils.cast(pcf, "UserProjectCustomField"), "bundle"), "UsersBundle")).getUsers(AssociationSemantics.getToOne(DnqUtils.cast(pcf, "UserProjectCustomField"), "bundle")), false)).select(new ISelector<Entity, String>() {
              public String select(Entity it) {
                return (String) PrimitiveAssociationSemantics.get(it, "login", String.class, "<no user>");
              }
            }));
          }
        }
      }
    }
    return result;
  }

  /**
   * Every board whose estimation field is the removed prototype is switched to the created one.
   */
  public static void substituteRemovedEstimationPrototype(final Entity removed, final Entity created) {
    Sequence.fromIterable(QueryOperations.queryGetAll("Agile")).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        if (EntityOperations.equals(AssociationSemantics.getToOne(it, "timePrototype"), removed)) {
          DirectedAssociationSemantics.setToOne(it, "timePrototype", created);
        }
      }
    });
  }

  /**
   * Replaces from with to in five places: the column field, estimation field, sprint field, color
   * coding prototype and swimlane field. Each replacement applies only to boards whose projects
   * all lie within projects.
   */
  public static void movePrototype(final Entity from, final Entity to, final Iterable<Entity> projects) {
    checkForPrototype(new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
      @Override
      public Boolean invoke(Entity agile) {
        return EntityOperations.equals(AssociationSemantics.getToOne(agile, "statePrototype"), from);
      }
    }, new _FunctionTypes._void_P1_E0<Entity>() {
      @Override
      public void invoke(Entity agile) {
        DirectedAssociationSemantics.setToOne(agile, "statePrototype", to);
      }
    }, projects);
    checkForPrototype(new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
      @Override
      public Boolean invoke(Entity agile) {
        return EntityOperations.equals(AssociationSemantics.getToOne(agile, "timePrototype"), from);
      }
    }, new _FunctionTypes._void_P1_E0<Entity>() {
      @Override
      public void invoke(Entity agile) {
        DirectedAssociationSemantics.setToOne(agile, "timePrototype", to);
      }
    }, projects);
    checkForPrototype(new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
      @Override
      public Boolean invoke(Entity agile) {
        return EntityOperations.equals(AssociationSemantics.getToOne(agile, "versionPrototype"), from);
      }
    }, new _FunctionTypes._void_P1_E0<Entity>() {
      @Override
      public void invoke(Entity agile) {
        DirectedAssociationSemantics.setToOne(agile, "versionPrototype", to);
      }
    }, projects);
    checkForPrototype(new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
      @Override
      public Boolean invoke(Entity agile) {
        return EntityOperations.equals(AgileImpl.getColorCodingPrototype(AssociationSemantics.getToOne(agile, "colorCoding")), from);
      }
    }, new _FunctionTypes._void_P1_E0<Entity>() {
      @Override
      public void invoke(Entity agile) {
        DirectedAssociationSemantics.setToOne(DnqUtils.cast(AssociationSemantics.getToOne(agile, "colorCoding"), "FieldBasedColorCoding"), "prototype", to);
      }
    }, projects);
    checkForPrototype(new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
      @Override
      public Boolean invoke(Entity agile) {
        return EntityOperations.equals(AgileImpl.getSwimlaneUsedField(AssociationSemantics.getToOne(agile, "swimlaneSettings")), from);
      }
    }, new _FunctionTypes._void_P1_E0<Entity>() {
      @Override
      public void invoke(Entity agile) {
        ((SwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(agile, "swimlaneSettings"), "SwimlaneSettings")).setUsedField(to, AssociationSemantics.getToOne(agile, "swimlaneSettings"));
      }
    }, projects);
  }

  /**
   * Applies set to each board that uses the prototype and whose project set is contained in
   * projects.
   */
  public static void checkForPrototype(_FunctionTypes._return_P1_E0<? extends Boolean, ? super Entity> isUsingPrototype, _FunctionTypes._void_P1_E0<? super Entity> set, Iterable<Entity> projects) {
    for (Entity agile : Sequence.fromIterable(QueryOperations.queryGetAll("Agile")).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return (Boolean) isUsingPrototype.invoke(it);
      }
    })) {
      if (Sequence.fromIterable(projects).containsSequence(Sequence.fromIterable(AssociationSemantics.getToMany(agile, "projects")))) {
        set.invoke(agile);
      }
    }
  }

  /**
   * Outside an HTTP request BaseApplication.getRequest gives null, and nothing is recorded.
   */
  private static void setVersionProblemAttribute(HttpServletRequest request, String problemKey, String errorMessage) {
    if (null != request) {
      request.setAttribute(problemKey, errorMessage);
    }
  }

  /**
   * Stores a localized message naming the missing version and the sprint the user is redirected
   * to, when a request exists.
   */
  private static void setSprintNotFoundAttribute(HttpServletRequest request, String problemKey, String versionName, Entity sprint) {
    if (null != request) {
      request.setAttribute(problemKey, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Agile.Sprint_{0}_was_not_found_You_are_redirected_to_the_{1}_sprint", versionName, ((SprintImpl) DnqUtils.getPersistentClassInstance(sprint, "Sprint")).getVersionName(sprint)));
    }
  }

  /**
   * Equals the "/" that toValuesSequence and toValuesString use.
   */
  public static final String SEPARATOR = "/";

  /**
   * Null-safe prototype lookup for movePrototype's color coding check: a board without color
   * coding yields null.
   */
  private static Entity getColorCodingPrototype(Entity colorCoding) {
    if (!EntityOperations.equals(null, colorCoding)) {
      return ((CardColorCodingImpl) DnqUtils.getPersistentClassInstance(colorCoding, "CardColorCoding")).getPrototype(colorCoding);
    }
    return null;
  }

  /**
   * Null-safe used-field lookup for movePrototype's swimlane check: a board without settings
   * yields null.
   */
  private static Entity getSwimlaneUsedField(Entity swimlaneSettings) {
    if (!EntityOperations.equals(null, swimlaneSettings)) {
      return ((SwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(swimlaneSettings, "SwimlaneSettings")).getUsedField(swimlaneSettings);
    }
    return null;
  }

}
