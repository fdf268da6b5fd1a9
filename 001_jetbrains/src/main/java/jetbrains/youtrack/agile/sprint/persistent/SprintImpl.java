/*
 * Persistence behaviour for sprints on an agile board, where a sprint maps to a version name
 * shared across the board's projects. One registered instance serves all sprint entities, so every
 * method takes the sprint entity as its last argument and reads board, version and swimlane data
 * through it. Issue lists are built by parsing the board query, narrowing by the sprint's version
 * values and then by column, feature or swimlane, with the current user's permissions applied only
 * on the secured path. Moves, swimlane edits and version renames write back to the issue, to the
 * project version fields and to per-column sort orders kept under the sprint.
 */
package jetbrains.youtrack.agile.sprint.persistent;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jetbrains.charisma.customfields.complex.common.DeleteFieldProblem;
import jetbrains.charisma.customfields.complex.common.FieldImpl;
import jetbrains.charisma.customfields.complex.common.JobUtil;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.BundleImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.IssueLinkTypeAux;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.smartui.parser.search.ErrorAnalyzer;
import jetbrains.charisma.smartui.parser.search.ParseResult;
import jetbrains.charisma.smartui.parser.search.Parser;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.smartui.problem.ProblemSolution;
import jetbrains.charisma.smartui.watchFolder.SavedQueryImpl;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.exodus.query.TreeKeepingEntityIterable;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeArithmetics;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.CollectionSequence;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ISequence;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.templateComponent.LogicException;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.persistence.AgileColumnImpl;
import jetbrains.youtrack.agile.common.persistence.AgileExt;
import jetbrains.youtrack.agile.common.persistence.AgileImpl;
import jetbrains.youtrack.agile.common.persistence.BundleCustomFieldTypeExt;
import jetbrains.youtrack.agile.common.persistence.IssueExt;
import jetbrains.youtrack.agile.common.persistence.SwimlaneSettingsImpl;
import jetbrains.youtrack.agile.sprint.dto.Row;
import jetbrains.youtrack.links.persistent.IssueLinkPrototypeImpl;
import jetbrains.youtrack.links.persistent.IssueLinkPrototypeUtil;
import jetbrains.youtrack.links.persistent.LinkDirection;
import jetbrains.youtrack.workflow.model.StateMachine;
import jetbrains.youtrack.workflow.persistent.WorkflowRuleImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTimeFieldType;
import org.joda.time.Period;

/**
 * Holds no per-sprint state: the sprint is always the trailing entity argument, and calls go
 * through DnqUtils.getPersistentClassInstance so a registered subclass instance can take over any
 * method.
 */
public class SprintImpl extends BasePersistentClassImpl {

  /**
   * Type key used both to register this instance in run() and to fetch it back in the static
   * constructor methods.
   */
  private static String __ENTITY_TYPE__ = "Sprint";
  /**
   * Length used to fill in whichever sprint date is missing at construction; it is public and
   * non-final, so changing it affects all later constructions.
   */
  public static Period DEFAULT_SPRINT_LEN = Period.weeks(2);
  public static final String AGILE_VERSION_PROBLEM_MESSAGE = "jetbrains.youtrack.agile.version_problems";
  /**
   * Used only by issueMatchesBacklog to record failures it swallows.
   */
  protected static Log log = LogFactory.getLog(SprintImpl.class);

  /**
   * Registers this object as the handler for "Sprint" entities; the static constructor methods
   * look it up by the same key, so registration has to happen before they are called.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * Creates the sprint, attaches it to the board's sprints aggregation and, only when a version
   * name is given, stores the name and both dates; without a version name no name or dates are
   * stored, which matches isPropertyRequired treating the dates as optional then.
   */
  protected Entity _constructor(Entity agile, String versionName, final Long releaseDateFromVersion, Long start, Long finish, String _entityType_) {
    final Entity entity = super._constructor(_entityType_);

    AggregationAssociationSemantics.setManyToOne(agile, "sprints", "agile", entity);
    if (versionName != null) {
      PrimitiveAssociationSemantics.set(entity, "versionName", versionName, String.class);
      // Missing dates are derived from the release date or the default sprint length
      if (DateTimeOperations.compare(start, CompareType.EQ, null, DateTimeFieldType.millisOfSecond()) && DateTimeOperations.compare(finish, CompareType.EQ, null, DateTimeFieldType.millisOfSecond())) {
        // With both dates missing the release date becomes the finish, e.g. release R gives start
        // R minus two weeks and finish R; with no release date either, the sprint starts now and
        // ends two weeks later.
        finish = releaseDateFromVersion;
        if (DateTimeOperations.compare(finish, CompareType.EQ, null, DateTimeFieldType.millisOfSecond())) {
          start = System.currentTimeMillis();
          finish = DateTimeArithmetics.plus(start, DEFAULT_SPRINT_LEN);
        } else {
          start = DateTimeArithmetics.minus(finish, DEFAULT_SPRINT_LEN);
        }
      } else if (DateTimeOperations.compare(start, CompareType.EQ, null, DateTimeFieldType.millisOfSecond())) {
        // Only the finish was given, so the start is placed one default sprint length before it.
        start = DateTimeArithmetics.minus(finish, DEFAULT_SPRINT_LEN);
      } else if (DateTimeOperations.compare(finish, CompareType.EQ, null, DateTimeFieldType.millisOfSecond())) {
        // Only the start was given, so the finish is placed one default sprint length after it.
        finish = DateTimeArithmetics.plus(start, DEFAULT_SPRINT_LEN);
      }

      // Reversed dates are swapped rather than rejected, e.g. start 10 and finish 5 are stored as
      // start 5 and finish 10; equal dates are stored unchanged.
      if (DateTimeOperations.compare(start, CompareType.GE, finish, DateTimeFieldType.millisOfSecond())) {
        PrimitiveAssociationSemantics.set(entity, "start", finish);
        PrimitiveAssociationSemantics.set(entity, "finish", start);
      } else {
        PrimitiveAssociationSemantics.set(entity, "start", start);
        PrimitiveAssociationSemantics.set(entity, "finish", finish);
      }
    }

    return entity;
  }

  /**
   * Shorthand with no explicit dates, so both dates come from the release date or the default
   * length as in the full constructor.
   */
  protected Entity _constructor(Entity agile, String versionName, Long releaseDate, String _entityType_) {
    Entity entity = _constructor(agile, versionName, releaseDate, null, null, _entityType_);
    return entity;
  }

  /**
   * The sprint dates are mandatory exactly when a version name is set; every other property is
   * reported as optional here.
   */
  public boolean isPropertyRequired(String name, Entity entity) {
    if (name.equals("finish")) {
      return PrimitiveAssociationSemantics.get(entity, "versionName", String.class, null) != null;
    } else if (name.equals("start")) {
      return PrimitiveAssociationSemantics.get(entity, "versionName", String.class, null) != null;
    }

    return false;
  }

  /**
   * Rejects a flush in which another sprint of the same board carries the same version name; the
   * base trigger runs first so its checks still apply.
   */
  public void executeBeforeFlushTrigger(final Entity entity) {

    super.executeBeforeFlushTrigger(entity);

    Iterable<Entity> sprintsWithSameVersionName = QueryOperations.query(new _FunctionTypes._return_P0_E0<TreeKeepingEntityIterable>() {
      public TreeKeepingEntityIterable invoke() {
        return QueryOperations.query(AssociationSemantics.getToMany(AssociationSemantics.getToOne(entity, "agile"), "sprints"), "Sprint", new PropertyEqual("versionName", (String) PrimitiveAssociationSemantics.get(entity, "versionName", String.class, null)));
      }
    }.invoke(), "Sprint", new SortByProperty(null, "_int_element_order_Agile_sprints", true));
    // The sprint itself is always among the query results, so it is excluded and only a remaining
    // match counts as a duplicate.
    if (QueryOperations.isEmpty(QueryOperations.exclude(sprintsWithSameVersionName, QueryOperations.singleton(entity)))) {
      return;
    }
    // For a removed sprint the validation error is raised without the entity attached; otherwise
    // the entity is attached to the error.
    throw (EntityOperations.isRemoved(entity) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Sprint.Sprint_names_in_one_agile_board_must_be_unique"))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Sprint.Sprint_names_in_one_agile_board_must_be_unique"), (TransientEntity) entity)));
  }

  /**
   * Deletes the sprint together with its version values, but only in bundles that are editable;
   * versions in other bundles are left in place.
   */
  public void delete(final Entity entity) {

    // The versions are copied to a list first, so the lookup in getVersions runs to completion
    // before any version is deleted.
    Sequence.fromIterable(getVersions(entity)).toListSequence().visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        if (((BundleImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(it, "bundle"), "Bundle")).isEditable(AssociationSemantics.getToOne(it, "bundle"))) {
          // Every delete problem reported for the version is resolved by taking its first offered
          // solution, and the job is labelled with the version name.
          JobUtil.forceDelete(it, ListSequence.fromList(((FieldImpl) DnqUtils.getPersistentClassInstance(it, "Field")).getDeleteFieldProblems(it)).select(new ISelector<DeleteFieldProblem, ProblemSolution>() {
            public ProblemSolution select(DeleteFieldProblem it) {
              return (ProblemSolution) ListSequence.fromList(it.getSolutions()).first();
            }
          }), null, "Delete version " + (String) PrimitiveAssociationSemantics.get(it, "name", String.class, null));
        }
      }
    });

    EntityOperations.remove(entity);
  }

  /**
   * Progress data is computed by SprintProgressImpl from the sprint entity alone.
   */
  public Entity getProgress(Entity entity) {
    return SprintProgressImpl.getProgress(entity);
  }

  /**
   * Returns the version names of the neighbouring non-archived sprints on the board, as a pair of
   * previous and next, either of which may be null.
   */
  public Tuples._2<String, String> getPrevNextSprints(final Entity entity) {
    // Archived sprints are dropped before ordering, so prev and next never point at an archived
    // sprint; the list is ordered by the board's sprint order and then by finish date.
    final List<Entity> versions = Sequence.fromIterable(QueryOperations.query(QueryOperations.query(new _FunctionTypes._return_P0_E0<ISequence<Entity>>() {
      public ISequence<Entity> invoke() {
        return Sequence.fromIterable(AssociationSemantics.getToMany(AssociationSemantics.getToOne(entity, "agile"), "sprints")).where(new IWhereFilter<Entity>() {
          public boolean accept(Entity it) {
            return !(((SprintImpl) DnqUtils.getPersistentClassInstance(it, "Sprint")).isArchived(it));
          }
        });
      }
    }.invoke(), "Sprint", new SortByProperty(null, "_int_element_order_Agile_sprints", true)), "Sprint", new SortByProperty(null, "finish", true))).toListSequence();

    String prev;
    String next;
    // A sprint without a version name has no previous sprint and treats the first listed sprint as
    // next, or null when the board has none.
    if (PrimitiveAssociationSemantics.get(entity, "versionName", String.class, null) == null) {
      prev = null;
      next = (versions.size() > 0 ? (String) PrimitiveAssociationSemantics.get(versions.get(0), "versionName", String.class, null) : null);
    } else {
      // For list A, B, C and sprint B this yields prev A and next C; a sprint absent from the
      // list, such as an archived one, gets index -1, so prev is null and next is the first
      // sprint.
      final int indexOfVersion = versions.indexOf(entity);
      prev = (indexOfVersion - 1 < 0 ? null : (String) PrimitiveAssociationSemantics.get(versions.get(indexOfVersion - 1), "versionName", String.class, null));
      next = (indexOfVersion + 1 >= versions.size() ? null : (String) PrimitiveAssociationSemantics.get(versions.get(indexOfVersion + 1), "versionName", String.class, null));
    }

    return MultiTuple.<String, String>from(prev, next);
  }

  /**
   * Same issue set as getUnsortedIssues, restricted to what the current user may see.
   */
  public Iterable<Entity> getSecuredUnsortedIssues(@Nullable String query, final Entity entity) {
    return ((SprintImpl) DnqUtils.getPersistentClassInstance(entity, "Sprint")).getUnsortedIssues(true, query, entity);
  }

  /**
   * Builds the sprint's issue set in stages: the board query, an optional extra query intersected
   * in, then the version filter, and finally permissions when secured is true.
   */
  public Iterable<Entity> getUnsortedIssues(final boolean secured, @Nullable String query, final Entity entity) {
    Iterable<Entity> issues;
    // An empty board query is parsed as the empty string rather than skipped, so the board's
    // projects still bound the result.
    if (isEmpty_ruada5_a0c0j((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "agile"), "query", String.class, null))) {
      issues = ((SprintImpl) DnqUtils.getPersistentClassInstance(entity, "Sprint")).findIssues("", entity);
    } else {
      issues = ((SprintImpl) DnqUtils.getPersistentClassInstance(entity, "Sprint")).findIssues((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "agile"), "query", String.class, null), entity);
    }

    // A null or empty extra query leaves the board result unchanged.
    if (query != null && query.length() > 0) {
      issues = QueryOperations.intersect(issues, ((SprintImpl) DnqUtils.getPersistentClassInstance(entity, "Sprint")).findIssues(query, entity));
    }

    // A sprint with no version name selects issues whose version field has no value; otherwise
    // issues are matched by the version name across all the board's version bundles.
    if (isEmpty_ruada5_a0i0j((String) PrimitiveAssociationSemantics.get(entity, "versionName", String.class, null))) {
      issues = ((AgileImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "agile"), "Agile")).getVersionType(AssociationSemantics.getToOne(entity, "agile")).filterIssuesByValue(issues, AssociationSemantics.getToOne(AssociationSemantics.getToOne(entity, "agile"), "versionPrototype"), null);
    } else {
      issues = BundleCustomFieldTypeExt.filterIssuesByFieldName(
          ((AgileImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "agile"), "Agile")).getVersionType(AssociationSemantics.getToOne(entity, "agile")),
          issues,
          AssociationSemantics.getToOne(AssociationSemantics.getToOne(entity, "agile"), "versionPrototype"),
          AgileExt.getAllVersionBundles(AssociationSemantics.getToOne(entity, "agile")),
          (String) PrimitiveAssociationSemantics.get(entity, "versionName", String.class, null)
      );
    }

    return (secured ? ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).applyPermissions(issues, CurrentUserResidence.getResident()) : issues);
  }

  /**
   * Parses the query against the board's projects; a query with parse errors yields an empty issue
   * set instead of failing, and the same context object is passed to both parse and getIssues.
   */
  private Iterable<Entity> findIssues(String query, final Entity entity) {
    Context ctx = new Context();
    ParseResult parseResult = ((Parser) ServiceLocator.getBean("parser")).parse(AssociationSemantics.getToMany(AssociationSemantics.getToOne(entity, "agile"), "projects"), query, ctx);
    if (Sequence.fromIterable(ErrorAnalyzer.getParseErrors(parseResult.getAST())).isNotEmpty()) {
      return QueryOperations.empty("Issue");
    }
    return parseResult.getIssues(ctx, CurrentUserResidence.getResident());
  }

  /**
   * Backlog issues are those of the board's backlog saved query for the user, minus every issue in
   * this sprint regardless of permissions, returned in the backlog folder's custom order.
   */
  public Iterable<Entity> getBacklogIssues(Entity user, final Entity entity) {
    Entity backlog = ((AgileImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "agile"), "Agile")).getBacklog(AssociationSemantics.getToOne(entity, "agile"));
    return ((IssueFolderImpl) DnqUtils.getPersistentClassInstance(backlog, "IssueFolder")).applyCustomOrder(QueryOperations.exclude(((SavedQueryImpl) DnqUtils.getPersistentClassInstance(backlog, "SavedQuery")).getIssues(user, null, true, backlog), ((SprintImpl) DnqUtils.getPersistentClassInstance(entity, "Sprint")).getUnsortedIssues(false, null, entity)), null, backlog);
  }

  /**
   * Issues of one column, optionally narrowed to the subtasks of a feature issue; a null column is
   * rejected with IllegalArgumentException.
   */
  Iterable<Entity> getUnsecuredSortedByIdIssues(@Nullable Entity feature, @NotNull Entity column, Entity entity) {
    if (column == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "column", "jetbrains/youtrack/agile/sprint/persistent/SprintImpl", "getUnsecuredSortedByIdIssues"));
    }
    Iterable<Entity> issues = getUnsecuredInColumnIssues(column, entity);

    // Sort orders keep no feature (rows go by swimlaneId), so only a given feature narrows the list.
    if (!(EntityOperations.equals(feature, null))) {
      // Keeps only issues that have an inward subtask link to the feature, i.e. issues that are
      // subtasks of that feature.
      issues = IssueLinkPrototypeUtil.whereHasLinks(issues, ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(((IssueLinkTypeAux) ServiceLocator.getBean("issueLinkTypeAux")).getSubtask(), "IssueLinkPrototype")).getDirectedLink(LinkDirection.INWARD, ((IssueLinkTypeAux) ServiceLocator.getBean("issueLinkTypeAux")).getSubtask()), feature);
    }

    return issues;
  }

  /**
   * Narrows the unsecured sprint issues to one column by matching the column's name against the
   * board's state field across all column bundles.
   */
  public Iterable<Entity> getUnsecuredInColumnIssues(final Entity column, final Entity entity) {
    Iterable<Entity> issues = ((SprintImpl) DnqUtils.getPersistentClassInstance(entity, "Sprint")).getUnsortedIssues(false, null, entity);

    return BundleCustomFieldTypeExt.filterIssuesByFieldName(
        ((AgileImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "agile"), "Agile")).getColumnFieldType(AssociationSemantics.getToOne(entity, "agile")),
        issues,
        AssociationSemantics.getToOne(AssociationSemantics.getToOne(entity, "agile"), "statePrototype"),
        AgileExt.getAllColumnBundles(AssociationSemantics.getToOne(entity, "agile")),
        (String) PrimitiveAssociationSemantics.get(column, "name", String.class, null)
    );
  }

  /**
   * With swimlanes shown, drops issues that the swimlane settings treat as swimlanes (filter flag
   * false); without swimlanes every issue is returned unchanged.
   */
  public Iterable<Entity> excludeSwimlanes(Iterable<Entity> issues, Entity entity) {
    if (((AgileImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "agile"), "Agile")).isShowSwimlanes(AssociationSemantics.getToOne(entity, "agile"))) {
      return ((SwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(AssociationSemantics.getToOne(entity, "agile"), "swimlaneSettings"), "SwimlaneSettings")).filterSwimlanes(issues, false, AssociationSemantics.getToOne(AssociationSemantics.getToOne(entity, "agile"), "swimlaneSettings"));
    }
    return issues;
  }

  /**
   * Counterpart of excludeSwimlanes that keeps only swimlane issues (filter flag true); a board
   * without swimlanes yields an empty set here.
   */
  public Iterable<Entity> onlySwimlanes(Iterable<Entity> issues, Entity entity) {
    if (((AgileImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "agile"), "Agile")).isShowSwimlanes(AssociationSemantics.getToOne(entity, "agile"))) {
      return ((SwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(AssociationSemantics.getToOne(entity, "agile"), "swimlaneSettings"), "SwimlaneSettings")).filterSwimlanes(issues, true, AssociationSemantics.getToOne(AssociationSemantics.getToOne(entity, "agile"), "swimlaneSettings"));
    }
    return QueryOperations.empty("Issue");
  }

  /**
   * Renames the sprint's version values and moves their release date to the new finish, then
   * updates the sprint's own fields; versions in non-editable bundles keep their old name and
   * date.
   */
  public void updateSprint(Long start, final Long finish, final String versionName, final Entity entity) {
    // Versions are looked up by the current version name, so this step has to run before the
    // sprint's versionName is overwritten below, or the lookup would search for the new name.
    Sequence.fromIterable(getVersions(entity)).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        if (((BundleImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(it, "bundle"), "Bundle")).isEditable(AssociationSemantics.getToOne(it, "bundle"))) {
          PrimitiveAssociationSemantics.set(it, "name", versionName, String.class);
          PrimitiveAssociationSemantics.set(it, "releaseDate", finish);
        }
      }
    });

    PrimitiveAssociationSemantics.set(entity, "start", start);
    PrimitiveAssociationSemantics.set(entity, "finish", finish);
    PrimitiveAssociationSemantics.set(entity, "versionName", versionName, String.class);
  }

  /**
   * Returns the stored issue order for one cell of the board, or an empty list when that column
   * and row have no sort order yet.
   */
  public Iterable<Long> getSortOrderIterable(Row row, Entity agileColumn, Entity entity) {
    Entity order = getSortOrder(agileColumn, row.getEntityLocalId(), entity);
    return (EntityOperations.equals(order, null) ? Collections.<Long>emptyList() : ((StateSortOrderImpl) DnqUtils.getPersistentClassInstance(order, "StateSortOrder")).getSortOrder(order));
  }

  /**
   * A null row id is looked up as swimlane 0; at most one sort order is expected per column and
   * swimlane, and the first match is used.
   */
  private Entity getSortOrder(Entity column, @Nullable Long rowId, Entity entity) {
    long swimlaneId = (rowId == null ? 0 : rowId);
    return QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(entity, "sortOrders"), "StateSortOrder", new And(new LinkEqual("state", column), new PropertyEqual("swimlaneId", swimlaneId))));
  }

  /**
   * READ access needs READ_ISSUE in at least one board project; any other operation needs the
   * project itself to be accessible for it; a board without projects grants nothing.
   */
  public boolean isAccessible(final Entity user, final Operation o, Entity entity) {
    if (o == Operation.READ) {
      return !QueryOperations.isEmpty(Sequence.fromIterable(((AgileImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "agile"), "Agile")).getProjects(AssociationSemantics.getToOne(entity, "agile"))).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          return ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).hasPermission(Permission.READ_ISSUE, it, user);
        }
      }));
    } else {
      return !QueryOperations.isEmpty(Sequence.fromIterable(((AgileImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "agile"), "Agile")).getProjects(AssociationSemantics.getToOne(entity, "agile"))).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          return ((ProjectImpl) DnqUtils.getPersistentClassInstance(it, "Project")).isAccessible(o, it);
        }
      }));
    }
  }

  /**
   * A sprint without a version name is editable when the board allows creating sprints; otherwise
   * every bundle holding one of its versions has to be editable.
   */
  public boolean canUpdateSprint(Entity entity) {
    if (isEmpty_ruada5_a0a0u((String) PrimitiveAssociationSemantics.get(entity, "versionName", String.class, null))) {
      return ((AgileImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "agile"), "Agile")).canCreateSprint(AssociationSemantics.getToOne(entity, "agile"));
    } else {
      return Sequence.fromIterable(((SprintImpl) DnqUtils.getPersistentClassInstance(entity, "Sprint")).getVersions(entity)).all(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          return ((BundleImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(it, "bundle"), "Bundle")).isEditable(AssociationSemantics.getToOne(it, "bundle"));
        }
      });
    }
  }

  public boolean canViewSprint(Entity entity) {
    return ((AgileImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "agile"), "Agile")).canViewAgile(AssociationSemantics.getToOne(entity, "agile"));
  }

  /**
   * Builds an id from the board name and the displayed version name, e.g. board "Team" and version
   * "S1" give "Team:S1".
   */
  public String getSprintId(Entity entity) {
    return (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "agile"), "name", String.class, null) + ":" + ((SprintImpl) DnqUtils.getPersistentClassInstance(entity, "Sprint")).getVersionName(entity);
  }

  /**
   * Archives or unarchives the sprint by flagging its version values; versions in non-editable
   * bundles are not changed, which can leave isArchived false.
   */
  public void setArchived(final boolean archived, Entity entity) {
    Sequence.fromIterable(((SprintImpl) DnqUtils.getPersistentClassInstance(entity, "Sprint")).getVersions(entity)).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        if (((BundleImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(it, "bundle"), "Bundle")).isEditable(AssociationSemantics.getToOne(it, "bundle"))) {
          PrimitiveAssociationSemantics.set(it, "archived", archived, Boolean.class);
        }
      }
    });
  }

  /**
   * Falls back to the null-value text of the board's first project version field when the sprint
   * has no version name, and to a localized "no fix versions" message when that is also null.
   */
  public String getVersionName(final Entity entity) {
    String result = (PrimitiveAssociationSemantics.get(entity, "versionName", String.class, null) == null ? (String) PrimitiveAssociationSemantics.get(QueryOperations.getFirst(AgileExt.getAllProjectField(AssociationSemantics.getToOne(entity, "agile"), AssociationSemantics.getToOne(AssociationSemantics.getToOne(entity, "agile"), "versionPrototype"))), "nullValueText", String.class, null) : (String) PrimitiveAssociationSemantics.get(entity, "versionName", String.class, null));
    if (result == null) {
      return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("youtrack.supplied_field.no_fix_versions");
    }
    return result;
  }

  /**
   * Order matters: the issue is placed in its swimlane first, then the column move and the column
   * write access are checked, then the column value is set, and finally the issue is positioned in
   * the cell's sort order.
   */
  public void move(Entity issue, long rowId, Entity column, @Nullable Entity prev, Entity entity) {
    ((SprintImpl) DnqUtils.getPersistentClassInstance(entity, "Sprint")).addIssue(issue, rowId, entity);
    AgileImpl.assertCanMoveToColumn(issue, AssociationSemantics.getToOne(AssociationSemantics.getToOne(entity, "agile"), "statePrototype"), column);
    ((SprintImpl) DnqUtils.getPersistentClassInstance(entity, "Sprint")).checkColumnsWriteAccess(issue, entity);

    StateMachine stateMachine = WorkflowRuleImpl.getStateMachine(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getProject(issue), AssociationSemantics.getToOne(AssociationSemantics.getToOne(entity, "agile"), "statePrototype"));
    // Without a workflow state machine for the issue's project the column value is set directly;
    // with one, the transition goes through the state machine.
    if (stateMachine == null) {
      IssueExt.setColumn(issue, column);
    } else {
      IssueExt.setColumnWithStateMachine(issue, column, stateMachine);
    }

    Entity order = ((SprintImpl) DnqUtils.getPersistentClassInstance(entity, "Sprint")).getSortOrder(column, rowId, entity);
    // The sort order of a cell is created on first use and added to the sprint's sortOrders
    // aggregation, keyed by row id and column.
    if (EntityOperations.equals(order, null)) {
      order = StateSortOrderImpl.constructor(rowId, column);
      AggregationAssociationSemantics.createOneToMany(entity, "sortOrders", "sprint", order);
    }
    ((StateSortOrderImpl) DnqUtils.getPersistentClassInstance(order, "StateSortOrder")).set(issue, prev, order);
  }

  /**
   * Row id -1 means no swimlane: the issue is made an orphan, which fails with a LogicException
   * when no suitable value exists; any other row id requires the board to show swimlanes.
   */
  public void addIssue(Entity issue, long rowId, Entity entity) {
    if (rowId == -1) {
      if (!(canMakeOrphan(issue, entity))) {
        throw new LogicException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Sprint.Issue_{0}_can_t_be_orphan_as_there_is_no_value_suitable_for_it", new Object[]{((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue)}));
      }
      ((SprintImpl) DnqUtils.getPersistentClassInstance(entity, "Sprint")).makeOrphan(issue, entity);
      return;
    }

    if (!(((AgileImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "agile"), "Agile")).isShowSwimlanes(AssociationSemantics.getToOne(entity, "agile")))) {
      throw new LogicException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Sprint.This_sprint_has_no_swimlanes"));
    }

    ((SwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(AssociationSemantics.getToOne(entity, "agile"), "swimlaneSettings"), "SwimlaneSettings")).addIssueToSwimlane(issue, rowId, AssociationSemantics.getToOne(AssociationSemantics.getToOne(entity, "agile"), "swimlaneSettings"));
  }

  /**
   * Does nothing when the board shows no swimlanes; otherwise the swimlane settings clear the
   * issue's swimlane for this sprint.
   */
  public void makeOrphan(final Entity issue, final Entity entity) {
    if (!(((AgileImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "agile"), "Agile")).isShowSwimlanes(AssociationSemantics.getToOne(entity, "agile")))) {
      return;
    }

    ((SwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(AssociationSemantics.getToOne(entity, "agile"), "swimlaneSettings"), "SwimlaneSettings")).makeOrphan(entity, issue, AssociationSemantics.getToOne(AssociationSemantics.getToOne(entity, "agile"), "swimlaneSettings"));
  }

  /**
   * Gathers the board's version prototype, its projects, this sprint's version values, the parsed
   * board query (null when that query is empty) and the current user, then delegates to the full
   * check.
   */
  public boolean issueMatchesSprint(@Nullable final Entity issue, final Entity entity) {
    return ((SprintImpl) DnqUtils.getPersistentClassInstance(entity, "Sprint")).issueMatchesSprint(issue, AssociationSemantics.getToOne(AssociationSemantics.getToOne(entity, "agile"), "versionPrototype"), new HashSet<Entity>(Sequence.fromIterable(AssociationSemantics.getToMany(AssociationSemantics.getToOne(entity, "agile"), "projects")).toListSequence()), new HashSet<Object>(Sequence.fromIterable(((SprintImpl) DnqUtils.getPersistentClassInstance(entity, "Sprint")).getVersions(entity)).toListSequence()), (isEmpty_ruada5_a0e0a0cb((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "agile"), "query", String.class, null)) ? null : ((Parser) ServiceLocator.getBean("parser")).parse(AssociationSemantics.getToMany(AssociationSemantics.getToOne(entity, "agile"), "projects"), (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "agile"), "query", String.class, null), new Context())), CurrentUserResidence.getResident(), entity);
  }

  /**
   * An issue matches when it is non-null, belongs to a board project, passes the board query if
   * one is given, and either shares a version with the sprint or has no version while the sprint
   * has none.
   */
  public boolean issueMatchesSprint(@Nullable final Entity issue, Entity versionPrototype, final Set<Entity> agileProjects, Set<Object> sprintVersions, @Nullable ParseResult parseResult, Entity me, final Entity entity) {
    if (EntityOperations.equals(issue, null)) {
      return false;
    }
    Iterable<Object> issueVersions = ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(versionPrototype, "AbstractCustomFieldPrototype")).getValues(issue, versionPrototype);
    // E.g. sprint versions {v1} and issue versions {v1, v2} match through the intersection; empty
    // sprint versions match only issues whose version field is empty.
    return agileProjects.contains(AssociationSemantics.getToOne(issue, "project")) && (((sprintVersions == null || sprintVersions.isEmpty()) && Sequence.fromIterable(issueVersions).isEmpty()) || Sequence.fromIterable(issueVersions).intersect(SetSequence.fromSet(sprintVersions)).isNotEmpty()) && ((parseResult == null) || (parseResult.matchesIssue(issue, new Context(), me)));
  }

  /**
   * An issue is in the backlog when it matches the backlog saved query without parse errors and
   * does not match this sprint; any exception is logged and counts as no match.
   */
  public boolean issueMatchesBacklog(@Nullable Entity issue, Entity entity) {
    if (EntityOperations.equals(issue, null)) {
      return false;
    }
    try {
      Context ctx = new Context();
      // The backlog query is parsed with an empty folder scope rather than the board's projects.
      ParseResult parseResult = ((Parser) ServiceLocator.getBean("parser")).parse(QueryOperations.<Entity>empty("IssueFolder"), (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(AssociationSemantics.getToOne(entity, "agile"), "backlog"), "query", String.class, null), ctx);
      return Sequence.fromIterable(parseResult.getParseErrors(ctx, CurrentUserResidence.getResident())).isEmpty() && parseResult.matchesIssue(issue, ctx, CurrentUserResidence.getResident()) && !(((SprintImpl) DnqUtils.getPersistentClassInstance(entity, "Sprint")).issueMatchesSprint(issue, entity));
    } catch (Throwable e) {
      if (log.isErrorEnabled()) {
        log.error("Cannot check if issue matches backlog", e);
      }
      return false;
    }
  }

  /**
   * Without swimlanes any issue can go without one; otherwise the swimlane settings decide.
   */
  public boolean canMakeOrphan(Entity issue, Entity entity) {
    if (!(((AgileImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "agile"), "Agile")).isShowSwimlanes(AssociationSemantics.getToOne(entity, "agile")))) {
      return true;
    }
    SwimlaneSettingsImpl swimlaneSettingsInst = ((SwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(AssociationSemantics.getToOne(entity, "agile"), "swimlaneSettings"), "SwimlaneSettings"));
    return swimlaneSettingsInst.canMakeOrphan(issue, AssociationSemantics.getToOne(AssociationSemantics.getToOne(entity, "agile"), "swimlaneSettings"));
  }

  /**
   * Recomputes the stored swimlane order blob so swimlaneId follows prevSwimlaneId, using the
   * current stored order and every swimlane id of the sprint.
   */
  public void moveSwimlane(@NotNull long swimlaneId, @Nullable Long prevSwimlaneId, Entity entity) {
    PrimitiveAssociationSemantics.setBlob(entity, "swimlanesSortOrder", OrderedIssuesIterable.move(swimlaneId, prevSwimlaneId, ((SprintImpl) DnqUtils.getPersistentClassInstance(entity, "Sprint")).getSwimlanesSortOrder(entity), ((SprintImpl) DnqUtils.getPersistentClassInstance(entity, "Sprint")).getUnsecuredSortedByIdSwimlanes(entity)));
  }

  public boolean isSwimlaneAccessible(Entity swimlane, Operation op, final Entity entity) {
    return ((SwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(AssociationSemantics.getToOne(entity, "agile"), "swimlaneSettings"), "SwimlaneSettings")).isSwimlaneAccessible(swimlane, op, AssociationSemantics.getToOne(AssociationSemantics.getToOne(entity, "agile"), "swimlaneSettings"));
  }

  /**
   * Decodes the stored swimlanesSortOrder blob as a sequence of swimlane ids.
   */
  public Iterable<Long> getSwimlanesSortOrder(Entity entity) {
    return new OrderedLongIterable(PrimitiveAssociationSemantics.getBlob(entity, "swimlanesSortOrder"));
  }

  Iterable<Long> getUnsecuredSortedByIdSwimlanes(final Entity entity) {
    return ((SwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(AssociationSemantics.getToOne(entity, "agile"), "swimlaneSettings"), "SwimlaneSettings")).getUnsecuredSortedByIdSwimlanes(entity, AssociationSemantics.getToOne(AssociationSemantics.getToOne(entity, "agile"), "swimlaneSettings"));
  }

  /**
   * Sets the issue's version to this sprint's version name through the board.
   */
  public void setMyVersion(Entity issue, Entity entity) {
    ((AgileImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "agile"), "Agile")).setVersion(issue, (String) PrimitiveAssociationSemantics.get(entity, "versionName", String.class, null), AssociationSemantics.getToOne(entity, "agile"));
  }

  /**
   * Picks the first of the board's sorted visible columns that the current user has not collapsed.
   */
  public Entity getInitialColumn(final Entity entity) {
    return QueryOperations.getFirst(Sequence.fromIterable(((AgileImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "agile"), "Agile")).getSortedVisibleColumns(AssociationSemantics.getToOne(entity, "agile"))).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return !(((AgileColumnImpl) DnqUtils.getPersistentClassInstance(it, "AgileColumn")).getCollapsed(CurrentUserResidence.getResident(), it));
      }
    }));
  }

  /**
   * True for a sprint without a version name, and for a named sprint only while at least one
   * project still has a version with that name.
   */
  public boolean isForActualVersion(Entity entity) {
    return (PrimitiveAssociationSemantics.get(entity, "versionName", String.class, null) == null) || !QueryOperations.isEmpty(((SprintImpl) DnqUtils.getPersistentClassInstance(entity, "Sprint")).getVersions(entity));
  }

  /**
   * A sprint counts as archived only when it has at least one version and every version is flagged
   * archived; a sprint with no versions is never archived.
   */
  public boolean isArchived(Entity entity) {
    Iterable<Entity> versions = ((SprintImpl) DnqUtils.getPersistentClassInstance(entity, "Sprint")).getVersions(entity);
    return !QueryOperations.isEmpty(versions) && Sequence.fromIterable(versions).all(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return (Boolean) PrimitiveAssociationSemantics.get(it, "archived", Boolean.class, null);
      }
    });
  }

  /**
   * Collects the distinct version bundles used by the board's projects and takes from each the
   * child named after the sprint, dropping bundles that lack it; a sprint without a version name
   * has no versions.
   */
  public Iterable<Entity> getVersions(final Entity entity) {
    if (PrimitiveAssociationSemantics.get(entity, "versionName", String.class, null) == null) {
      return Collections.emptyList();
    }
    // Collecting into a HashSet means projects that share one bundle contribute a single lookup,
    // so the result holds at most one version per bundle.
    final Collection<Entity> bundles = CollectionSequence.<Entity>fromCollection(new HashSet<Entity>());
    Sequence.fromIterable(((AgileImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "agile"), "Agile")).getProjects(AssociationSemantics.getToOne(entity, "agile"))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        Entity versionsField = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(AssociationSemantics.getToOne(entity, "agile"), "versionPrototype"), "CustomFieldPrototype")).getProjectCustomField(it, AssociationSemantics.getToOne(AssociationSemantics.getToOne(entity, "agile"), "versionPrototype"));
        // Projects without the version field, or where it is not a bundle field, are skipped.
        if (!(EntityOperations.equals(versionsField, null)) && DnqUtils._instanceOf(versionsField, "BundleProjectCustomField")) {
          CollectionSequence.<Entity>fromCollection(bundles).addElement(DnqUtils.<Entity>cast(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(versionsField, "ProjectCustomField")).getBundle(versionsField), "ProjectVersionsBundle"));
        }
      }
    });
    return CollectionSequence.<Entity>fromCollection(bundles).select(new ISelector<Entity, Entity>() {
      public Entity select(Entity it) {
        return DnqUtils.<Entity>cast(QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(it, "children"), "Field", new PropertyEqual("name", (String) PrimitiveAssociationSemantics.get(entity, "versionName", String.class, null)))), "ProjectVersion");
      }
    }).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return !(EntityOperations.equals(it, null));
      }
    });
  }

  /**
   * Returns null when the user has no swimlane settings for this sprint, which callers must tell
   * apart from an empty set.
   */
  public Set<Long> getHiddenSwimlanes(final Entity user, final Entity entity) {
    Entity swimlaneSettings = UserSwimlaneSettingsImpl.get(user, entity);
    return (EntityOperations.equals(swimlaneSettings, null) ? null : ((UserSwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(swimlaneSettings, "UserSwimlaneSettings")).getHiddenSwimlanesSet(swimlaneSettings));
  }

  /**
   * Creates the user's swimlane settings on demand before recording the hidden row.
   */
  public void addHiddenSwimlane(Entity user, long rowId, Entity entity) {
    ((UserSwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(UserSwimlaneSettingsImpl.getOrCreate(user, entity), "UserSwimlaneSettings")).addHiddenSwimlane(rowId, UserSwimlaneSettingsImpl.getOrCreate(user, entity));
  }

  /**
   * Also creates the user's settings on demand, even though it only removes a row.
   */
  public void removeHiddenSwimlane(Entity user, long rowId, Entity entity) {
    ((UserSwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(UserSwimlaneSettingsImpl.getOrCreate(user, entity), "UserSwimlaneSettings")).removeHiddenSwimlane(rowId, UserSwimlaneSettingsImpl.getOrCreate(user, entity));
  }

  /**
   * Raises the access error built from the localized message and issue id unless the user may
   * write the issue's state field in its project.
   */
  public void checkColumnsWriteAccess(final Entity issue, final Entity entity) {
    final Entity stateField = DnqUtils.<Entity>cast(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(AssociationSemantics.getToOne(entity, "agile"), "statePrototype"), "CustomFieldPrototype")).getProjectCustomField(AssociationSemantics.getToOne(issue, "project"), AssociationSemantics.getToOne(AssociationSemantics.getToOne(entity, "agile"), "statePrototype")), "BundleProjectCustomField");
    UserImpl.checkAccess(new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(stateField, "ProjectCustomField")).isWriteAccessible(issue, stateField);
      }
    }, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Sprint.You_do_not_have_access_to_change_column_for_issue", new Object[]{((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue)}));

  }

  /**
   * Same check as checkColumnsWriteAccess, applied to the issue's version field.
   */
  public void checkVersionsWriteAccess(final Entity issue, final Entity entity) {
    final Entity versionField = DnqUtils.<Entity>cast(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(AssociationSemantics.getToOne(entity, "agile"), "versionPrototype"), "CustomFieldPrototype")).getProjectCustomField(AssociationSemantics.getToOne(issue, "project"), AssociationSemantics.getToOne(AssociationSemantics.getToOne(entity, "agile"), "versionPrototype")), "BundleProjectCustomField");
    UserImpl.checkAccess(new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(versionField, "ProjectCustomField")).isWriteAccessible(issue, versionField);
      }
    }, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Sprint.You_do_not_have_access_to_change_version_for_issue_{0}", new Object[]{((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue)}));

  }

  /**
   * True when the issue's project has a field for the board's version prototype.
   */
  public boolean checkVersionFieldExistance(Entity issue, Entity entity) {
    Entity versionField = ((ProjectImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(issue, "project"), "Project")).getProjectCustomField(AssociationSemantics.getToOne(AssociationSemantics.getToOne(entity, "agile"), "versionPrototype"), AssociationSemantics.getToOne(issue, "project"));
    return !(EntityOperations.equals(versionField, null));
  }

  /**
   * Copies this sprint's per-cell issue orders into target when requested, and always copies the
   * swimlane order blob.
   */
  public void cloneSortOrderToNewSprint(final Entity target, boolean cloneIssuesSortOrder, final Entity entity) {
    if (cloneIssuesSortOrder) {
      // Collects the board's columns whose isResolved is false; only sort orders in these columns
      // are cloned to the target.
      final Set<Entity> resolvedStates = SetSequence.fromSetWithValues(new HashSet<Entity>(), Sequence.fromIterable(AssociationSemantics.getToMany(AssociationSemantics.getToOne(entity, "agile"), "columnSettings")).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          return !(((AgileColumnImpl) DnqUtils.getPersistentClassInstance(it, "AgileColumn")).isResolved(it));
        }
      }));
      Sequence.fromIterable(AssociationSemantics.getToMany(entity, "sortOrders")).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          return QueryOperations.contains(resolvedStates, AssociationSemantics.getToOne(it, "state"));
        }
      }).visitAll(new IVisitor<Entity>() {
        public void visit(Entity it) {
          ((StateSortOrderImpl) DnqUtils.getPersistentClassInstance(it, "StateSortOrder")).cloneTo(target, it);
        }
      });
    }

    // The swimlane order is copied whether or not issue orders were cloned.
    PrimitiveAssociationSemantics.setBlob(target, "swimlanesSortOrder", PrimitiveAssociationSemantics.getBlob(entity, "swimlanesSortOrder"));
  }

  /**
   * Looks up the instance registered under "Sprint" in run() and creates the entity through it, so
   * a registered subclass can take part.
   */
  public static Entity constructor(Entity agile, String versionName, Long releaseDateFromVersion, Long start, Long finish) {
    return ((SprintImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(agile, versionName, releaseDateFromVersion, start, finish, __ENTITY_TYPE__);
  }

  /**
   * Same as the full constructor with both explicit dates left null.
   */
  public static Entity constructor(Entity agile, String versionName, Long releaseDate) {
    return ((SprintImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(agile, versionName, releaseDate, __ENTITY_TYPE__);
  }

  /**
   * True for null or the empty string; used for the board query check in getUnsortedIssues.
   */
  public static boolean isEmpty_ruada5_a0c0j(String str) {
    return (str == null) || (str.length() == 0);
  }

  /**
   * Same null-or-empty test, used for the version name check in getUnsortedIssues.
   */
  public static boolean isEmpty_ruada5_a0i0j(String str) {
    return (str == null) || (str.length() == 0);
  }

  /**
   * Same null-or-empty test, used by canUpdateSprint.
   */
  public static boolean isEmpty_ruada5_a0a0u(String str) {
    return (str == null) || (str.length() == 0);
  }

  /**
   * Same null-or-empty test, used by issueMatchesSprint to skip parsing an empty board query.
   */
  public static boolean isEmpty_ruada5_a0e0a0cb(String str) {
    return (str == null) || (str.length() == 0);
  }
}
