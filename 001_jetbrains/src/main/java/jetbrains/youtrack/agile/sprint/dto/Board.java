/*
 * Builds the agile board model for one sprint and, optionally, an extra search query. The
 * constructor does all the work in a fixed order: it reads the current user's board preferences,
 * resolves the sprint's agile and its swimlane settings provider, and sets up time tracking when
 * the user may read estimations. It then builds the column map, computes column widths, and feeds
 * the sprint's issues to the swimlane provider, which places them into rows. While issues are
 * added, the board keeps shared counters and estimation totals through package-level hooks. The
 * remaining public methods read this state or derive URLs, titles and command strings from the
 * sprint's agile.
 */
package jetbrains.youtrack.agile.sprint.dto;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.customfields.complex.common.FieldImpl;
import jetbrains.charisma.customfields.complex.user.SingleUserFieldType;
import jetbrains.charisma.customfields.predefined.IssueAssigneeSuppliedField;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.plugins.FieldValueRenderer;
import jetbrains.charisma.smartui.commands.PredefinedCommandType;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.parser.search.QueryBuilder;
import jetbrains.exodus.core.dataStructures.hash.LongHashMap;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.CollectionSequence;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.persistence.AgileColumnImpl;
import jetbrains.youtrack.agile.common.persistence.AgileExt;
import jetbrains.youtrack.agile.common.persistence.AgileImpl;
import jetbrains.youtrack.agile.common.persistence.AgileUserProfileImpl;
import jetbrains.youtrack.agile.common.persistence.IssueExt;
import jetbrains.youtrack.agile.common.persistence.SwimlaneSettingsImpl;
import jetbrains.youtrack.agile.common.persistence.UserExt;
import jetbrains.youtrack.agile.sprint.persistent.SprintImpl;
import jetbrains.youtrack.timetracking.periodField.PeriodFieldType;
import jetbrains.youtrack.timetracking.periodField.PeriodFieldValueRenderer;
import jetbrains.youtrack.timetracking.plugin.WorkTimeSettingsImpl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.url.UrlUtil;

public class Board {
  /**
   * Cap on visible tasks: addIssues stops reading issues as soon as the visible task count reaches
   * this value, and flags the board as having too many issues. It is public, static and not final,
   * so it can be reassigned at runtime.
   */
  public static int MAX_ISSUES_ON_BOARD = 1000;

  /**
   * Cap on iterated issues. The counter is checked after each issue is handled, so at most 10001
   * issues are read before the loop stops and sets the too-many flag.
   */
  public static int MAX_ISSUES_PROCESSED = 10000;

  private SwimlaneSettingsProvider swimlaneSettingsProvider;
  /**
   * Sum of spent time across tasks. It starts at 0 in the constructor and grows only when the
   * agile has a spent-time field.
   */
  private Integer tasksSpentTime;
  /**
   * Keyed by column name. The LinkedHashMap keeps insertion order, so iteration follows the
   * agile's sorted column order.
   */
  private Map<String, Column> myColumns;
  /**
   * Columns from myColumns that are not collapsed. The constructor uses it to detect a board where
   * every column is collapsed.
   */
  private Iterable<Column> myVisibleColumns;
  private int myVisibleTaskCount;
  private OrphansRow myOrphans;
  private Entity mySprint;
  private String myQuery;
  private boolean myTooManyIssues;
  private int myInvisibleTasks;
  private int myDetailLevel;
  private boolean myHideInvisibleIssuesWarning;
  private boolean myShowBacklog;
  private boolean myHasSpentTimeField;
  private boolean myCanReadEstimation;
  private TimeTrackingDataAccessor myTimeTrackingDataAccessor;
  /**
   * Running estimation total. It starts at the accessor's zero only when the user can read
   * estimations; otherwise it stays null.
   */
  private Number myTasksEstimation;

  public Board(@NotNull final Entity sprint) {
    this(sprint, null);
  }

  /**
   * The order of steps matters. The sprint must be set before anything reads its agile, columns
   * must exist before widths and issues are computed, and the time-tracking accessor must be ready
   * before issues add their estimations.
   */
  public Board(@NotNull final Entity sprint, @Nullable final String query) {
    tasksSpentTime = 0;
    final Entity agileUserProfile = AgileUserProfileImpl.getAgileUserProfile(CurrentUserResidence.getResident());
    setHideInvisibleIssuesWarning(PrimitiveAssociationSemantics.get(agileUserProfile, "hideInvisibleIssuesWarning", Boolean.class, null));
    setDetailLevel(PrimitiveAssociationSemantics.get(agileUserProfile, "detailLevel", Integer.class, null));
    setSprint(sprint);
    setQuery(query);

    this.swimlaneSettingsProvider = ((AgileImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(getSprint(), "agile"), "Agile")).getSwimlaneSettingsProvider(sprint, AssociationSemantics.getToOne(getSprint(), "agile"));
    setCanReadEstimation(UserExt.canReadEstimation(CurrentUserResidence.getResident(), AssociationSemantics.getToOne(getSprint(), "agile")));
    // True only when every project of the agile has time tracking enabled and a spent-time field
    // configured.
    setHasSpentTimeField(Sequence.fromIterable(AssociationSemantics.getToMany(AssociationSemantics.getToOne(getSprint(), "agile"), "projects")).all(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(it, "timeTrackingSettings"), "enabled", Boolean.class, null) && !EntityOperations.equals(AssociationSemantics.getToOne(AssociationSemantics.getToOne(it, "timeTrackingSettings"), "timeSpent"), null);
      }
    })
   );
    if (getCanReadEstimation()) {
      setTimeTrackingDataAccessor(TimeTrackingDataAccessor.getAccessor(AssociationSemantics.getToOne(AssociationSemantics.getToOne(getSprint(), "agile"), "timePrototype"), getHasSpentTimeField()));
      setTasksEstimation(getTimeTrackingDataAccessor().getZero());
    }
    // The third constructor argument false selects insertion order rather than access order, so
    // lookups never reorder the columns.
    setColumns(MapSequence.fromMap(new LinkedHashMap<String, Column>(16, (float) 0.75, false)));

    addColumns(sprint);
    setVisibleColumns(Sequence.fromIterable(MapSequence.fromMap(getColumns()).values()).where(new IWhereFilter<Column>() {
      public boolean accept(Column it) {
        return !(it.getCollapsed());
      }
    }));
    // When every column is collapsed, the map is emptied and the board shows no columns.
    // getColumnsListForVisibilitySelector then rebuilds the list from the agile, and
    // canCreateSwimlane returns false.
    if (Sequence.fromIterable(getVisibleColumns()).isEmpty()) {
      MapSequence.fromMap(getColumns()).clear();
    }
    // Runs after the possible clearing, so an emptied map leaves nothing to size.
    setColumnsWidth();

    addIssues();
    // The backlog is shown only when the sprint has a versionName value.
    setShowBacklog(null != PrimitiveAssociationSemantics.get(getSprint(), "versionName", String.class, null));
  }

  /**
   * Returns the provider's swimlanes in order, cut to the agile's maximum swimlane count.
   */
  public Iterable<? extends SwimlaneRow> getRestrictedSwimlanes() {
    return IterableExt.take(getOrderedSwimlanes(), ((AgileImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(getSprint(), "agile"), "Agile")).getMaxSwimlines(AssociationSemantics.getToOne(getSprint(), "agile")));
  }

  public Iterable<? extends SwimlaneRow> getOrderedSwimlanes() {
    return swimlaneSettingsProvider.getSwimlanes();
  }

  public Row getRowById(long id) {
    // id 0 stands for the orphans row
    if (id == 0) {
      return getOrphans();
    }
    // Any non-zero id is resolved by the swimlane settings provider.
    return swimlaneSettingsProvider.getSwimlaneById(id);
  }

  public boolean hasSwimlanes() {
    return swimlaneSettingsProvider.hasSwimlanes();
  }

  /**
   * The agile's limit of tasks shown in one cell.
   */
  public int getMaxTasksPerColumn() {
    return ((AgileImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(getSprint(), "agile"), "Agile")).getMaxTasksPerColumn(AssociationSemantics.getToOne(getSprint(), "agile"));
  }

  public int getTotalSwimlanesSize() {
    return swimlaneSettingsProvider.getSwimlanesSize();
  }

  /**
   * Number of swimlanes beyond the agile's limit. For example, 12 swimlanes with a limit of 10
   * give 2; 5 swimlanes give 0 because of the max with 0.
   */
  public int getHiddenSwimlanesSize() {
    return Math.max(0, getTotalSwimlanesSize() - ((AgileImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(getSprint(), "agile"), "Agile")).getMaxSwimlines(AssociationSemantics.getToOne(getSprint(), "agile")));
  }

  /**
   * Creates one Column per visible agile column, keyed by name and carrying its WIP limit. A
   * repeated name replaces the earlier Column but keeps that entry's original position in the map.
   */
  private void addColumns(Entity sprint) {
    Sequence.fromIterable(((AgileImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(sprint, "agile"), "Agile")).getSortedVisibleColumns(AssociationSemantics.getToOne(sprint, "agile"))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity column) {
        Entity limit = AssociationSemantics.getToOne(column, "wipLimit");
        MapSequence.fromMap(getColumns()).put(PrimitiveAssociationSemantics.get(column, "name", String.class, null), new Column(Board.this, column, limit));
      }
    });
  }

  /**
   * Counts the columns the current user has collapsed in the agile column settings, then gives
   * each column its width from that count.
   */
  private void setColumnsWidth() {
    final Entity user = CurrentUserResidence.getResident();
    final int collapsedColumnsCount = Sequence.fromIterable(MapSequence.fromMap(getColumns()).values()).where(new IWhereFilter<Column>() {
      public boolean accept(Column it) {
        return ((AgileColumnImpl) DnqUtils.getPersistentClassInstance(it.getColumnSettings(), "AgileColumn")).getCollapsed(user, it.getColumnSettings());
      }
    }).count();

    Sequence.fromIterable(MapSequence.fromMap(getColumns()).values()).visitAll(new IVisitor<Column>() {
      public void visit(Column it) {
        it.setWidth(getColumnWidth(it, collapsedColumnsCount));
      }
    });
  }

  /**
   * Width is an integer percentage shared equally among expanded columns, and collapsed columns
   * get 0. With 5 columns and 2 collapsed, each expanded column gets 100 / 3 = 33. When no column
   * is expanded, the result is 0, which avoids dividing by zero.
   */
  int getColumnWidth(Column column, int collapsedColumnsCount) {
    if (column.getCollapsed()) return 0;
    int expandedSize = MapSequence.fromMap(getColumns()).count() - collapsedColumnsCount;
    return (expandedSize != 0 ? 100 / expandedSize : 0);
  }

  /**
   * Looks a column up by the field's name and returns null when no column has that name.
   */
  public Column getColumn(Entity field) {
    return MapSequence.fromMap(getColumns()).get(PrimitiveAssociationSemantics.get(field, "name", String.class, null));
  }

  void incInvisibleTasks() {
    setInvisibleTasks(getInvisibleTasks() + 1);
  }

  /**
   * Places the sprint's issues onto the board. The orphans row is created first so it exists
   * before the provider places issues. processedIssues maps issue local ids to containers and is
   * shared with the provider across calls. An issue whose id is already in it is not passed to the
   * provider again.
   */
  private void addIssues() {
    setOrphans(new OrphansRow(this));
    LongHashMap<ITasksContainer> processedIssues = new LongHashMap<ITasksContainer>();
    int count = 0;
    // The swimlanes hidden by the current user for this sprint go both to swimlane initialisation
    // and to each addIssue call.
    final Set<Long> hiddenSwimlanes = ((SprintImpl) DnqUtils.getPersistentClassInstance(getSprint(), "Sprint")).getHiddenSwimlanes(CurrentUserResidence.getResident(), getSprint());
    this.swimlaneSettingsProvider.initSwimlanes(this, hiddenSwimlanes);
    for (Entity issue : ((SprintImpl) DnqUtils.getPersistentClassInstance(getSprint(), "Sprint")).getSecuredUnsortedIssues(getQuery(), getSprint())) {
      final long issueLocalId = IssueExt.getLocalId(issue);
      if (!processedIssues.containsKey(issueLocalId)) {
        swimlaneSettingsProvider.addIssue(this, issue, processedIssues, hiddenSwimlanes);
      }
      // Every iterated issue is counted, including ones skipped as already processed, so
      // duplicates also use up the MAX_ISSUES_PROCESSED budget.
      ++count;
      if (count > MAX_ISSUES_PROCESSED) {
        setTooManyIssues(true);
        break;
      }
      // Reads the visible task count, which is raised through incVisibleTasks while issues are
      // added.
      if (getVisibleTaskCount() >= MAX_ISSUES_ON_BOARD) {
        setTooManyIssues(true);
        break;
      }
    }
  }


  /**
   * Swimlanes can be created only when the provider allows it and at least one column remains on
   * the board.
   */
  public boolean canCreateSwimlane() {
    return swimlaneSettingsProvider.canCreateSwimlane() && MapSequence.fromMap(getColumns()).isNotEmpty();
  }

  /**
   * Empty means the provider reports no swimlanes, whatever issues were read.
   */
  public boolean isEmpty() {
    return !hasSwimlanes();
  }

  /**
   * Builds a link to the Issues page whose search query matches the sprint's issues that the board
   * does not show.
   */
  public String getInvisibleIssuesUrl() {
    final QueryBuilder builder = new QueryBuilder();
    final Entity agile = AssociationSemantics.getToOne(getSprint(), "agile");
    // Adds one project clause per agile project; a project without a name uses the IssueFolderImpl
    // null name.
    Sequence.fromIterable(AssociationSemantics.getToMany(agile, "projects")).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        builder.append(PredefinedField.PROJECT.getPresentation(), PrimitiveAssociationSemantics.get(it, "name", String.class, IssueFolderImpl.getNullName()));
      }
    });
    builder.append(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(agile, "versionPrototype"), "AbstractCustomFieldPrototype")).getNamePresentation(AssociationSemantics.getToOne(agile, "versionPrototype")), ((SprintImpl) DnqUtils.getPersistentClassInstance(getSprint(), "Sprint")).getVersionName(getSprint()));
    final Set<String> bundleValues = SetSequence.fromSetWithValues(new HashSet<String>(), AgileExt.getPossibleColumnsValues(AssociationSemantics.getToOne(getSprint(), "agile")));
    // Keeps only hidden states that are also possible column values, so names outside the column
    // field's values are dropped.
    Collection<String> hiddenStates = CollectionSequence.fromCollectionWithValues(new HashSet<String>(), Sequence.fromIterable(AgileExt.getHiddenStates(AssociationSemantics.getToOne(getSprint(), "agile"))).where(new IWhereFilter<String>() {
      public boolean accept(String it) {
        return bundleValues.contains(it);
      }
    }));
    // The column null-value texts are added after the filtering, so they are never checked against
    // the possible values.
    CollectionSequence.fromCollection(hiddenStates).addSequence(Sequence.fromIterable(AgileExt.getColumnsNullValueTexts(AssociationSemantics.getToOne(getSprint(), "agile"))));
    CollectionSequence.fromCollection(hiddenStates).visitAll(new IVisitor<String>() {
      public void visit(String hiddenStateName) {
        Entity fieldValue = AgileExt.getColumnByName(agile, hiddenStateName);
        // Uses the column value's presentation when a column of that name exists, and otherwise
        // the raw state name.
        builder.append(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(agile, "statePrototype"), "AbstractCustomFieldPrototype")).getNamePresentation(AssociationSemantics.getToOne(agile, "statePrototype")), (EntityOperations.equals(fieldValue, null) ? hiddenStateName : ((FieldImpl) DnqUtils.getPersistentClassInstance(fieldValue, "Field")).getPresentation(fieldValue)));
      }
    });
    // Clauses are joined with single spaces in this order: projects, version, states, board query,
    // agile query, then the swimlane filter.
    final StringBuilder sb = new StringBuilder(builder.toQuery());
    if (getQuery() != null) {
      sb.append(" ").append(getQuery());
    }
    if (PrimitiveAssociationSemantics.get(agile, "query", String.class, null) != null) {
      sb.append(" ").append(PrimitiveAssociationSemantics.get(agile, "query", String.class, null));
    }
    final String removeSwimlanesQuery = filterSwimlanesQuery(AssociationSemantics.getToOne(AssociationSemantics.getToOne(getSprint(), "agile"), "swimlaneSettings"));
    // A null or empty swimlane filter adds nothing.
    if (removeSwimlanesQuery != null && removeSwimlanesQuery.length() > 0) {
      sb.append(" ").append(removeSwimlanesQuery);
    }

    // The full query goes in the "q" parameter, converted through the typeConvertManager bean.
    return UrlUtil.getHtmlTemplateUri("Issues", "folderId", new QueryParameter[]{new QueryParameter("q", sb.toString(), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))});
  }

  public boolean hideCreateNewSwimlaneMessage() {
    return PrimitiveAssociationSemantics.get(AgileUserProfileImpl.getAgileUserProfile(CurrentUserResidence.getResident()), "hideCreateSwimlaneSuggest", Boolean.class, null);
  }

  /**
   * Shape: agile name, " - ", sprint version name, then " - " and the query only when the query is
   * non-empty. For example, "Team - 1.2 - #Bug", or "Team - 1.2" when there is no query.
   */
  public String getTitle() {
    return PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(getSprint(), "agile"), "name", String.class, null) + " - " + ((SprintImpl) DnqUtils.getPersistentClassInstance(getSprint(), "Sprint")).getVersionName(getSprint()) + (Board.isNullOrEmpty(getQuery()) ? "" : " - " + getQuery());
  }

  public String getAssignToCommand() {
    // The first alias of the assignee field followed by a space, ready for a user name to be
    // typed.
    return ((IssueAssigneeSuppliedField) ServiceLocator.getBean("issueAssignee")).getFirstAlias().append(" ").toString();
  }

  public String getAssignToMeCommand() {
    // Same prefix as getAssignToCommand, completed with the single-user type's "me" value.
    return ((IssueAssigneeSuppliedField) ServiceLocator.getBean("issueAssignee")).getFirstAlias().append(" ").append(((SingleUserFieldType) ServiceLocator.getBean("singleUserFieldType")).getMe()).toString();
  }

  public String getCommentCommand() {
    return PredefinedCommandType.comment.getName();
  }

  public String getAddTagCommand() {
    return PredefinedCommandType.add.getName() + " " + PredefinedField.TAG.getPresentation();
  }

  public String getEstimationFieldSumPresentation() {
    // Uses the time-tracking accessor, which the constructor sets only when the user can read
    // estimations.
    return getTimeTrackingDataAccessor().getEstimationAndSpentTimePresentation(getTasksEstimation(), tasksSpentTime);
  }

  public String getPlainEstimationValuePresentation(Number value) {
    // Renders a number with the agile's time field. Period-typed fields go through the work time
    // settings and PeriodFieldValueRenderer; any other type uses the prototype's own value
    // renderer.
    Entity prototype = AssociationSemantics.getToOne(AssociationSemantics.getToOne(getSprint(), "agile"), "timePrototype");
    if (((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getType(prototype) instanceof PeriodFieldType) {
      Entity wts = DnqUtils.as((Entity) ServiceLocator.getBean("workTimeSettings"), "WorkTimeSettings");
      FieldValueRenderer renderer = new PeriodFieldValueRenderer("?");
      // The value is cast to Integer and turned into a period by the work time settings before
      // rendering.
      return renderer.getPresentation(((WorkTimeSettingsImpl) DnqUtils.getPersistentClassInstance(wts, "WorkTimeSettings")).getPeriod(castIfInstance(value, Integer.class).intValue(), wts));
    }
    return ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getValueRenderer("0", prototype).getPresentation(value);
  }

  public void incVisibleTasks() {
    setVisibleTaskCount(getVisibleTaskCount() + 1);
  }

  /**
   * Adds a task's estimation to the running total through the accessor. Spent time is added only
   * when the agile has a spent-time field, so the total stays 0 otherwise.
   */
  void extractTimetrackingPropsFromTask(BoardTask task) {
    setTasksEstimation(getTimeTrackingDataAccessor().sumEstimations(getTasksEstimation(), task.getEstimationValue()));
    if (getHasSpentTimeField()) {
      tasksSpentTime = tasksSpentTime.intValue() + task.getSpentTime().intValue();
    }
  }

  /**
   * When the column map is empty, for example after every column was collapsed, new Column objects
   * with no WIP limit are built from the agile's sorted visible columns so the selector still
   * lists them. Otherwise the board's own columns are returned.
   */
  public Iterable<Column> getColumnsListForVisibilitySelector() {
    if (MapSequence.fromMap(getColumns()).isEmpty()) {
      return Sequence.fromIterable(((AgileImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(getSprint(), "agile"), "Agile")).getSortedVisibleColumns(AssociationSemantics.getToOne(getSprint(), "agile"))).select(new ISelector<Entity, Column>() {
        public Column select(Entity it) {
          return new Column(Board.this, it, null);
        }
      });
    }
    return MapSequence.fromMap(getColumns()).values();
  }

  public Map<String, Column> getColumns() {
    return myColumns;
  }

  private void setColumns(Map<String, Column> value) {
    myColumns = value;
  }

  public Iterable<Column> getVisibleColumns() {
    return myVisibleColumns;
  }

  private void setVisibleColumns(Iterable<Column> value) {
    myVisibleColumns = value;
  }

  private int getVisibleTaskCount() {
    return myVisibleTaskCount;
  }

  private void setVisibleTaskCount(int value) {
    myVisibleTaskCount = value;
  }

  public OrphansRow getOrphans() {
    return myOrphans;
  }

  private void setOrphans(OrphansRow value) {
    myOrphans = value;
  }

  public Entity getSprint() {
    return mySprint;
  }

  private void setSprint(Entity value) {
    mySprint = value;
  }

  public String getQuery() {
    return myQuery;
  }

  private void setQuery(String value) {
    myQuery = value;
  }

  public boolean getTooManyIssues() {
    return myTooManyIssues;
  }

  private void setTooManyIssues(boolean value) {
    myTooManyIssues = value;
  }

  public int getInvisibleTasks() {
    return myInvisibleTasks;
  }

  private void setInvisibleTasks(int value) {
    myInvisibleTasks = value;
  }

  public int getDetailLevel() {
    return myDetailLevel;
  }

  private void setDetailLevel(int value) {
    myDetailLevel = value;
  }

  public boolean getHideInvisibleIssuesWarning() {
    return myHideInvisibleIssuesWarning;
  }

  private void setHideInvisibleIssuesWarning(boolean value) {
    myHideInvisibleIssuesWarning = value;
  }

  public boolean getShowBacklog() {
    return myShowBacklog;
  }

  private void setShowBacklog(boolean value) {
    myShowBacklog = value;
  }

  public boolean getHasSpentTimeField() {
    return myHasSpentTimeField;
  }

  private void setHasSpentTimeField(boolean value) {
    myHasSpentTimeField = value;
  }

  public boolean getCanReadEstimation() {
    return myCanReadEstimation;
  }

  private void setCanReadEstimation(boolean value) {
    myCanReadEstimation = value;
  }

  public TimeTrackingDataAccessor getTimeTrackingDataAccessor() {
    return myTimeTrackingDataAccessor;
  }

  private void setTimeTrackingDataAccessor(TimeTrackingDataAccessor value) {
    myTimeTrackingDataAccessor = value;
  }

  public Number getTasksEstimation() {
    return myTasksEstimation;
  }

  private void setTasksEstimation(Number value) {
    myTasksEstimation = value;
  }

  /**
   * Returns the swimlane settings' filter query, or null when the agile has no swimlane settings.
   * getInvisibleIssuesUrl then skips the swimlane clause.
   */
  private static String filterSwimlanesQuery(Entity swimlaneSettings) {
    if (!(EntityOperations.equals(null, swimlaneSettings))) {
      return ((SwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(swimlaneSettings, "SwimlaneSettings")).getFilterSwimlanesQuery(swimlaneSettings);
    }
    return null;
  }

  public static boolean isNullOrEmpty(final String str) {
    return str == null || str.length() == 0;
  }

  /**
   * Returns o as T when it is an instance of type; a null o or any other class gives null.
   */
  private static <T> T castIfInstance(final Object o, Class<T> type) {
    return (type.isInstance(o) ? (T) o : null);
  }
}
