/*
 * Persists a cumulative flow chart configuration bound to one sprint and an issue query, and
 * answers the chart framework's questions from that sprint and its agile board. Date range, x-axis
 * label, issues, column names and colors, owner and field prototype are all read through the
 * config's sprint link and the sprint's agile link. findReport finds or creates the config for a
 * sprint and query, then finds or creates its report. A new report is initialised as hidden, owned
 * by the board's creator and in the NEW state. Config lookup and creation go through a querying
 * creator that matches on the requested fields.
 */
package jetbrains.youtrack.agile.chart.cumulativeFlow;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import jetbrains.charisma.smartui.colorPicker.pallete.IndexedPallete;
import jetbrains.charisma.smartui.cumulativeFlowReport.CumulativeFlowConfigImpl;
import jetbrains.charisma.smartui.cumulativeFlowReport.CumulativeFlowReportImpl;
import jetbrains.charisma.smartui.parser.date.RangeDatePeriod;
import jetbrains.charisma.smartui.report.ReportStateImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeArithmetics;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.persistence.AgileColumnImpl;
import jetbrains.youtrack.agile.common.persistence.AgileImpl;
import jetbrains.youtrack.agile.sprint.persistent.SprintImpl;

import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTimeFieldType;

public class SprintBasedCumulativeFlowConfigImpl extends CumulativeFlowConfigImpl {
  /**
   * Entity type key used both to register this instance and to create or query config entities.
   */
  private static String __ENTITY_TYPE__ = "SprintBasedCumulativeFlowConfig";

  public void run() {
    // Stores this instance under the entity type name, the same key the static factories use to
    // fetch the instance they call _constructor on.
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String _entityType_) {
    Entity _this_ = super._constructor(_entityType_);
    return _this_;
  }

  /**
   * Builds a config entity and sets its query property and sprint link from the arguments.
   */
  protected Entity _constructor(final Entity sprint, final String query, String _entityType_) {
    Entity _this_ = super._constructor(_entityType_);



    PrimitiveAssociationSemantics.set(_this_, "query", query, String.class);

    DirectedAssociationSemantics.setToOne(_this_, "sprint", sprint);

    return _this_;

  }

  /**
   * Reads start and finish from the sprint linked to the given entity, fills missing ends with
   * SprintImpl.DEFAULT_SPRINT_LEN and clamps the end to now. When both are set but reversed, they
   * are swapped by reading them again in swapped roles, e.g. start 5000 and finish 2000 become
   * 2000..5000, and with now 4000 the range ends at 4000.
   */
  @Override
  public RangeDatePeriod getRange(final Long now, Entity sprint) {
    Long start = (Long) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(sprint, "sprint"), "start", null);
    Long finish = (Long) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(sprint, "sprint"), "finish", null);
    // Taken when at least one end is missing; the branches below handle finish only, start only,
    // or neither.
    if (!(DateTimeOperations.compare(start, CompareType.NE, null, DateTimeFieldType.millisOfSecond())) || !(DateTimeOperations.compare(finish, CompareType.NE, null, DateTimeFieldType.millisOfSecond()))) {
      if (DateTimeOperations.compare(finish, CompareType.NE, null, DateTimeFieldType.millisOfSecond())) {
        // A finish in the future is pulled back to the current time before start is derived from
        // it.
        if (DateTimeOperations.compare(finish, CompareType.GT, System.currentTimeMillis(), DateTimeFieldType.millisOfSecond())) {
          finish = System.currentTimeMillis();
        }
        start = DateTimeArithmetics.minus(finish, SprintImpl.DEFAULT_SPRINT_LEN);
      } else if (DateTimeOperations.compare(start, CompareType.NE, null, DateTimeFieldType.millisOfSecond())) {
        finish = DateTimeArithmetics.plus(start, SprintImpl.DEFAULT_SPRINT_LEN);
      } else {
        finish = System.currentTimeMillis();
        start = DateTimeArithmetics.minus(finish, SprintImpl.DEFAULT_SPRINT_LEN);
      }
    } else {
      if (DateTimeOperations.compare(start, CompareType.GT, finish, DateTimeFieldType.millisOfSecond())) {
        start = (Long) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(sprint, "sprint"), "finish", null);
        finish = (Long) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(sprint, "sprint"), "start", null);
      }
    }
    // Clamps to the caller's now, not to the system clock used in the branches above.
    finish = Math.min(finish, now);
    return new RangeDatePeriod(start, finish);
  }

  @Override
  public Entity getCustomFieldPrototype(Entity sprint) {
    // Follows config to sprint to agile to its state prototype.
    return AssociationSemantics.getToOne(AssociationSemantics.getToOne(AssociationSemantics.getToOne(sprint, "sprint"), "agile"), "statePrototype");
  }

  @Override
  public List<String> getColumnsPresentation(Entity sprintConfig) {
    // Column names come from the board's sorted visible columns; getColumnColors walks the same
    // sequence in the same order, so names and colors match by index.
    Iterable<Entity> columns = ((AgileImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(AssociationSemantics.getToOne(sprintConfig, "sprint"), "agile"), "Agile")).getSortedVisibleColumns(AssociationSemantics.getToOne(AssociationSemantics.getToOne(sprintConfig, "sprint"), "agile"));
    return Sequence.fromIterable(columns).select(new ISelector<Entity, String>() {
      public String select(Entity it) {
        return ((AgileColumnImpl) DnqUtils.getPersistentClassInstance(it, "AgileColumn")).getPresentation(it);
      }
    }).toListSequence();
  }

  @Override
  public List<IndexedPallete> getColumnColors(Entity sprintConfig) {
    Iterable<Entity> columns = ((AgileImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(AssociationSemantics.getToOne(sprintConfig, "sprint"), "agile"), "Agile")).getSortedVisibleColumns(AssociationSemantics.getToOne(AssociationSemantics.getToOne(sprintConfig, "sprint"), "agile"));
    return Sequence.fromIterable(columns).select(new ISelector<Entity, IndexedPallete>() {
      public IndexedPallete select(Entity it) {
        // Each column's stored colorIndex selects its palette entry.
        return IndexedPallete.getByIndex((Integer) PrimitiveAssociationSemantics.get(it, "colorIndex", Integer.class, null));
      }
    }).toListSequence();
  }

  @Override
  public String getXLabel(Entity sprint) {
    String label = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CalculateCumulativeFlowJob.Sprint_timeline");
    String timelineLastTwoWeeks = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CalculateCumulativeFlowJob.Timeline_last_two_weeks");

    // Uses the last-two-weeks label only when the sprint has no start and its finish is missing or
    // later than the current time; otherwise the sprint timeline label is kept.
    if ((DateTimeOperations.compare((Long) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(sprint, "sprint"), "start", null), CompareType.EQ, null, DateTimeFieldType.millisOfSecond())) && ((DateTimeOperations.compare((Long) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(sprint, "sprint"), "finish", null), CompareType.EQ, null, DateTimeFieldType.millisOfSecond())) || (DateTimeOperations.compare((Long) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(sprint, "sprint"), "finish", null), CompareType.GT, System.currentTimeMillis(), DateTimeFieldType.millisOfSecond())))) {
      label = timelineLastTwoWeeks;
    }
    return label;

  }

  @Override
  public Entity getOwner(Entity config) {
    // The owner is the creator of the sprint's agile board.
    return AssociationSemantics.getToOne(AssociationSemantics.getToOne(AssociationSemantics.getToOne(config, "sprint"), "agile"), "creator");
  }

  @Override
  public Iterable<Entity> getIssues(Entity sprintConfig) {
    // Gets the sprint's unsorted issues filtered by this config's query, then removes swimlane
    // issues from that result via the sprint.
    return ((SprintImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(sprintConfig, "sprint"), "Sprint")).excludeSwimlanes(((SprintImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(sprintConfig, "sprint"), "Sprint")).getUnsortedIssues(false, (String) PrimitiveAssociationSemantics.get(sprintConfig, "query", String.class, null), AssociationSemantics.getToOne(sprintConfig, "sprint")), AssociationSemantics.getToOne(sprintConfig, "sprint"));
  }

  public static Entity constructor() {
    return ((SprintBasedCumulativeFlowConfigImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  /**
   * Fetches the instance registered by run() and delegates to the three-argument _constructor.
   */
  public static Entity constructor(final Entity sprint, final String query) {
    return ((SprintBasedCumulativeFlowConfigImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(sprint, query, __ENTITY_TYPE__);
  }

  public static Entity findReport(Entity sprint, final String query) {
    // Reuses a config only when both query and sprint match.
    Entity reportConfig = findOrCreate(sprint, query, new String[]{"query", "sprint"});
    Entity agile = AssociationSemantics.getToOne(sprint, "agile");
    // The report name joins the board's unique id, the sprint's version name and a random UUID, so
    // every call yields a different name.
    String uniqueReportName = ((AgileImpl) DnqUtils.getPersistentClassInstance(agile, "Agile")).getUniqueId(agile) + "-" + ((SprintImpl) DnqUtils.getPersistentClassInstance(sprint, "Sprint")).getVersionName(sprint) + "-" + UUID.randomUUID();
    // The report is matched by config only, so an existing report for this config is returned
    // whatever name was built above.
    Entity report = CumulativeFlowReportImpl.findOrCreate(reportConfig, uniqueReportName, new String[]{"config"});
    // Initialisation happens only for a report created by this call.
    if (EntityOperations.isNew(report)) {
      PrimitiveAssociationSemantics.set(report, "hidden", true, Boolean.class);
      // Links the report into the board creator's reports, making that user its owner.
      UndirectedAssociationSemantics.setManyToOne(AssociationSemantics.getToOne(agile, "creator"), "reports", "owner", report);

      DirectedAssociationSemantics.setToOne(report, "__state__", ReportStateImpl.NEW.get());
    }
    return report;
  }

  /**
   * Wraps the base creator: query() narrows the base candidates by query value and sprint link,
   * but only for fields named in queriedParams. created() always writes both fields to a new
   * entity, whichever fields were queried.
   */
  protected static BasePersistentClassImpl.QueryingEntityCreator getEntityCreator(String entityType, final Entity sprint, final String query, final Set<String> queriedParams) {
    final BasePersistentClassImpl.QueryingEntityCreator parent = BasePersistentClassImpl.getEntityCreator(entityType, queriedParams);
    final String capturedQuery = query;
    final Entity capturedSprint = sprint;

    return new BasePersistentClassImpl.QueryingEntityCreator(entityType) {
      @Override
      public Iterable<Entity> query() {
        Iterable<Entity> result = parent.query();
        if (queriedParams.contains("query")) {
          result = QueryOperations.query(result, "SprintBasedCumulativeFlowConfig", new PropertyEqual("query", capturedQuery));
        }
        if (queriedParams.contains("sprint")) {
          result = QueryOperations.query(result, "SprintBasedCumulativeFlowConfig", new LinkEqual("sprint", capturedSprint));
        }
        return result;
      }

      @Override
      public void created(@NotNull Entity entity) {
        if (entity == null) {
          throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "entity", "jetbrains/youtrack/agile/chart/cumulativeFlow/SprintBasedCumulativeFlowConfigImpl$3", "created"));
        }
        parent.created(entity);

        PrimitiveAssociationSemantics.set(entity, "query", capturedQuery, String.class);

        DirectedAssociationSemantics.setToOne(entity, "sprint", capturedSprint);
      }
    };
  }

  public static Entity findOrCreate(Entity sprint, String query, String[] queriedParams) {
    // Turns the field-name array into a set and lets the querying creator look up or build the
    // config.
    return (getEntityCreator(__ENTITY_TYPE__, sprint, query, BasePersistentClassImpl.buildSet(queriedParams))).create();
  }
}
