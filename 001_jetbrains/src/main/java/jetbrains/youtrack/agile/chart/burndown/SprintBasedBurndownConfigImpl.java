/*
 * Persistent class for SprintBasedBurndownConfig entities, a burndown configuration tied to one
 * sprint plus a query string. It takes the estimation prototype, date range and issue set from the
 * linked sprint and its agile board. findReport and findOrCreate reuse an existing config or
 * create one through a QueryingEntityCreator, filtering and filling only the parameters named in
 * queriedParams. findReport then finds or creates the burndown report for that config, and it
 * configures the report only when the report is new.
 */
package jetbrains.youtrack.agile.chart.burndown;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Set;
import java.util.UUID;

import jetbrains.charisma.smartui.burndownReport.BurndownConfigImpl;
import jetbrains.charisma.smartui.burndownReport.BurndownReportImpl;
import jetbrains.charisma.smartui.parser.date.RangeDatePeriod;
import jetbrains.charisma.smartui.report.ReportStateImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.persistence.AgileImpl;
import jetbrains.youtrack.agile.sprint.persistent.SprintImpl;

import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTimeFieldType;

public class SprintBasedBurndownConfigImpl extends BurndownConfigImpl {
  /**
   * Entity type name used to register this instance and to create and query entities.
   */
  private static String __ENTITY_TYPE__ = "SprintBasedBurndownConfig";

  @Override
  public void run() {
    // Registers this object as the handler for the entity type, so the
    // DnqUtils.getPersistentClassInstance lookups used below can resolve it.
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * Creates the base entity and then sets the query text and the sprint link. Both values may be
   * null as passed.
   */
  protected Entity _constructor(Entity sprint, String query, String __entityType__) {
    Entity entity = super._constructor(__entityType__);
    PrimitiveAssociationSemantics.set(entity, "query", query, String.class);
    DirectedAssociationSemantics.setToOne(entity, "sprint", sprint);
    return entity;
  }

  @Override
  public Entity getEstimationPrototype(final Entity where) {
    // Follows the links where → sprint → agile → timePrototype. Any missing link along the chain
    // propagates through getToOne.
    return AssociationSemantics.getToOne(AssociationSemantics.getToOne(AssociationSemantics.getToOne(where, "sprint"), "agile"), "timePrototype");
  }

  @Override
  public RangeDatePeriod getRange(final Long today, final Entity where) {
    Long start;
    Long finish;
    // Swaps the two ends only when both are non-null and start is after finish. For example, start
    // 200 and finish 100 give the range (100, 200). In every other case, including a null end, the
    // values pass through unchanged.
    if ((DateTimeOperations.compare((Long) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(where, "sprint"), "start", null), CompareType.NE, null, DateTimeFieldType.millisOfSecond())) && (DateTimeOperations.compare((Long) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(where, "sprint"), "finish", null), CompareType.NE, null, DateTimeFieldType.millisOfSecond())) && (DateTimeOperations.compare((Long) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(where, "sprint"), "start", null), CompareType.GT, (Long) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(where, "sprint"), "finish", null), DateTimeFieldType.millisOfSecond()))) {
      start = (Long) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(where, "sprint"), "finish", null);
      finish = (Long) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(where, "sprint"), "start", null);
    } else {
      start = (Long) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(where, "sprint"), "start", null);
      finish = (Long) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(where, "sprint"), "finish", null);
    }
    // A null start or finish reaches RangeDatePeriod as is.
    return new RangeDatePeriod(start, finish);
  }

  @Override
  public Iterable<Entity> getIssues(final Entity where) {
    // Gets the sprint's unsorted issues filtered by this config's query (with false as the first
    // argument), then removes swimlane issues for the same sprint.
    return ((SprintImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(where, "sprint"), "Sprint")).excludeSwimlanes(((SprintImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(where, "sprint"), "Sprint")).getUnsortedIssues(false, (String) PrimitiveAssociationSemantics.get(where, "query", String.class, null), AssociationSemantics.getToOne(where, "sprint")), AssociationSemantics.getToOne(where, "sprint"));
  }

  public static Entity constructor(final Entity sprint, final String query) {
    // Static entry point. It looks up the registered instance and delegates to _constructor with
    // this entity type.
    return ((SprintBasedBurndownConfigImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(sprint, query, __ENTITY_TYPE__);
  }

  public static Entity findReport(final Entity sprint, final String query) {
    // Reuses a config matching both query and sprint, or creates one with both values set.
    Entity config = SprintBasedBurndownConfigImpl.findOrCreate(sprint, query, new String[]{"query", "sprint"});
    Entity agile = AssociationSemantics.getToOne(sprint, "agile");
    // The random UUID suffix makes each call produce a different name, for example
    // "<agileId>-<version>-<uuid>".
    final String uniqueReportName = ((AgileImpl) DnqUtils.getPersistentClassInstance(agile, "Agile")).getUniqueId(agile) + "-" + ((SprintImpl) DnqUtils.getPersistentClassInstance(sprint, "Sprint")).getVersionName(sprint) + "-" + UUID.randomUUID();
    // Only "config" is a queried parameter, so an existing report for this config is matched
    // regardless of name.
    Entity report = BurndownReportImpl.findOrCreate(config, uniqueReportName, new String[]{"config"});
    // Initialises only newly created reports. A found report is returned without changes to its
    // hidden flag, owner or state.
    if (EntityOperations.isNew(report)) {
      PrimitiveAssociationSemantics.set(report, "hidden", true, Boolean.class);
      // Sets the agile's creator as the report owner, which also adds the report to the creator's
      // "reports".
      UndirectedAssociationSemantics.setManyToOne(AssociationSemantics.getToOne(agile, "creator"), "reports", "owner", report);
      DirectedAssociationSemantics.setToOne(report, "__state__", ReportStateImpl.NEW.get());
    }
    return report;
  }

  /**
   * Wraps the base creator. query() narrows the parent result by each parameter listed in
   * queriedParams. created() sets both fields on a new entity whether or not they were queried.
   */
  protected static BasePersistentClassImpl.QueryingEntityCreator getEntityCreator(String __entityType__, final Entity sprint, final String query, final Set<String> queriedParams) {
    final BasePersistentClassImpl.QueryingEntityCreator parent = BasePersistentClassImpl.getEntityCreator(__entityType__, queriedParams);
    final String queryValue = query;
    final Entity sprintValue = sprint;
    return new BasePersistentClassImpl.QueryingEntityCreator(__entityType__) {
      public Iterable<Entity> query() {
        Iterable<Entity> result = parent.query();
        // With an empty queriedParams set, the parent result is returned unfiltered.
        if (queriedParams.contains("query")) {
          result = QueryOperations.<Entity>query(result, "SprintBasedBurndownConfig", new PropertyEqual("query", queryValue));
        }
        if (queriedParams.contains("sprint")) {
          result = QueryOperations.<Entity>query(result, "SprintBasedBurndownConfig", new LinkEqual("sprint", sprintValue));
        }
        return result;
      }

      // Runs the parent's initialisation first, then fills this type's own fields.
      public void created(@NotNull final Entity entity) {
        parent.created(entity);
        PrimitiveAssociationSemantics.set(entity, "query", queryValue, String.class);
        DirectedAssociationSemantics.setToOne(entity, "sprint", sprintValue);
      }
    };
  }

  public static Entity findOrCreate(final Entity sprint, final String query, String[] queriedParams) {
    // Turns the name array into a set and then finds a matching entity or creates one.
    return getEntityCreator(__ENTITY_TYPE__, sprint, query, BasePersistentClassImpl.buildSet(queriedParams)).create();
  }
}
