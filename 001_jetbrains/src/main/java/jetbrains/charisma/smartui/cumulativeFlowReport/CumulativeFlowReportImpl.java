/*
 * Builds the data for a cumulative flow chart: for each day in the configured date range, it
 * counts how many issues held each column value of a chosen custom field. getData selects issues
 * created before the range end, and initIssueToEvents gathers each issue's change events on that
 * field since the range start. It sorts those events newest first. processIssueEvents then starts
 * from the issue's current field values and uses revert to undo the events one at a time, walking
 * the sampled days backwards and adding to a per-day counter list that all issues share. The rest
 * is persistence plumbing: constructors and find-or-create, permission and recalculation checks,
 * and cache invalidation.
 */
package jetbrains.charisma.smartui.cumulativeFlowReport;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.customfields.complex.common.FieldImpl;
import jetbrains.charisma.event.PersistentEventImpl;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartui.colorPicker.pallete.IndexedPallete;
import jetbrains.charisma.smartui.parser.date.DatePeriod;
import jetbrains.charisma.smartui.report.ReportCalculator;
import jetbrains.charisma.smartui.report.ReportDataBean;
import jetbrains.charisma.smartui.report.ReportImpl;
import jetbrains.charisma.smartui.report.ReportParameters;
import jetbrains.exodus.core.dataStructures.hash.LongHashMap;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.PersistentEntityId;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.LinkNotNull;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.PropertyRange;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeArithmetics;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.IMapping;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.persistence.AgileImpl;
import jetbrains.youtrack.agile.common.persistence.IssueExt;

import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTimeFieldType;
import org.joda.time.DateTimeZone;
import org.joda.time.Period;

/**
 * Behavior methods get the report entity as an argument and call sibling methods through the
 * instance registered for the entity type, not through this.
 */
public class CumulativeFlowReportImpl extends ReportImpl<CumulativeFlowResult> {

  @Override
  public void run() {
    // Registers this object as the persistent class for "CumulativeFlowReport", so every
    // DnqUtils.getPersistentClassInstance lookup in this class resolves to it.
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  protected Entity _constructor(String _entityType_) {
    Entity cumulativeFlowReport = super._constructor(_entityType_);

    return cumulativeFlowReport;
  }

  /**
   * setOneToOne links the report to its config and sets the config's "report" link back to the
   * report.
   */
  protected Entity _constructor(Entity config, String name, String _entityType_) {
    Entity cumulativeFlowReport = super._constructor(_entityType_);

    PrimitiveAssociationSemantics.set(cumulativeFlowReport, "name", name, String.class);
    AggregationAssociationSemantics.setOneToOne(cumulativeFlowReport, "config", "report", config);

    return cumulativeFlowReport;
  }

  /**
   * The range is resolved against the current time, so a relative range can give different days on
   * each run.
   */
  @Override
  public CumulativeFlowResult getData(ReportCalculator calculator, final Entity  cumulativeFlowReport) {
    final DatePeriod dateRange = ((CumulativeFlowConfigImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(cumulativeFlowReport, "config"), "CumulativeFlowConfig")).getRange((Long) System.currentTimeMillis(), AssociationSemantics.getToOne(cumulativeFlowReport, "config"));
    Entity columnsFieldPrototype = ((CumulativeFlowConfigImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(cumulativeFlowReport, "config"), "CumulativeFlowConfig")).getCustomFieldPrototype(AssociationSemantics.getToOne(cumulativeFlowReport, "config"));
    final Long rangeBeginTimestamp = dateRange.getFrom();
    final Long rangeEndTimestamp = dateRange.getTo();

    /**
     * select issues which were created earlier than range end date
     */
    Iterable<Entity> issues = QueryOperations.query(((CumulativeFlowConfigImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(cumulativeFlowReport, "config"), "CumulativeFlowConfig")).getIssues(AssociationSemantics.getToOne(cumulativeFlowReport, "config")), "Issue", new PropertyRange("created", PrimitiveAssociationSemantics.< Long >negativeInfinity(Long.class), DateTimeArithmetics.plus(rangeEndTimestamp, Period.hours(12))));

    // Every selected issue gets a key here, even one with no matching events, so the loop below
    // visits each issue once.
    LongHashMap<List<Entity>> issueToEvent = ((CumulativeFlowReportImpl) DnqUtils.getPersistentClassInstance(cumulativeFlowReport, "CumulativeFlowReport")).initIssueToEvents(issues, rangeBeginTimestamp, cumulativeFlowReport);

    /**
     * Column states and colors
     */
    List<String> columnNames = ((CumulativeFlowConfigImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(cumulativeFlowReport, "config"), "CumulativeFlowConfig")).getColumnsPresentation(AssociationSemantics.getToOne(cumulativeFlowReport, "config"));
    List<IndexedPallete> columnColors = ((CumulativeFlowConfigImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(cumulativeFlowReport, "config"), "CumulativeFlowConfig")).getColumnColors(AssociationSemantics.getToOne(cumulativeFlowReport, "config"));
    // Maps each column presentation to its position in columnNames; if a name repeats, the later
    // position overwrites the earlier one.
    Map<String, Integer> columns = MapSequence.fromMap(new HashMap<String, Integer>(ListSequence.fromList(columnNames).count()));
    int idx = 0;
    for (String stateName : ListSequence.fromList(columnNames)) {
      MapSequence.fromMap(columns).put(stateName, idx++);
    }
    // One zero per distinct column name, copied as the starting counter list for each sampled day.
    List<Integer> zeros = MapSequence.fromMap(columns).select(new ISelector<IMapping<String, Integer>, Integer>() {
      public Integer select(IMapping<String, Integer> it) {
        return 0;
      }
    }).toListSequence();

    /**
     * prepare chart period 
     */
    Map<Long, List<Integer>> samples = new LinkedHashMap<Long, List<Integer>>();
    // Steps one day at a time while date is before to plus one day, so the day containing to is
    // sampled. For example, from = day 1 and to = day 3 gives samples for days 1, 2 and 3.
    // LinkedHashMap keeps ascending insertion order, which the dates list below depends on.
    for (Long date = dateRange.getFrom(); DateTimeOperations.compare(date, CompareType.LT, DateTimeArithmetics.plus(dateRange.getTo(), Period.days(1)), DateTimeFieldType.millisOfSecond()); date = DateTimeArithmetics.plus(date, Period.days(1))) {
      MapSequence.fromMap(samples).put(date, ListSequence.fromListWithValues(new ArrayList<Integer>(), zeros));
    }
    // Map keys hold only local ids, so the entity type id is taken from any Issue to rebuild full
    // entity ids.
    final int issueTypeId = QueryOperations.getFirst(QueryOperations.<Entity>queryGetAll("Issue")).getId().getTypeId();
    final TransientStoreSession session = ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).getThreadSession();
    // The days in ascending order; processIssueEvents walks this list backwards with a
    // ListIterator.
    final List<Long> dates = SetSequence.fromSet(MapSequence.fromMap(samples).keySet()).toListSequence();
    final Comparator<Entity> eventComparator = ((CumulativeFlowReportImpl) DnqUtils.getPersistentClassInstance(cumulativeFlowReport, "CumulativeFlowReport")).getEventComparator(cumulativeFlowReport);

    int size = issueToEvent.size();
    int step = 0;

    // Each issue is processed on its own, but all issues add into the same samples counters.
    for (final IMapping<Long, List<Entity>> entry : MapSequence.fromMap(issueToEvent)) {
      long issueId = entry.key();
      List<Entity> issueEvents = entry.value();
      final Entity issue = DnqUtils.cast(session.getEntity(new PersistentEntityId(issueTypeId, issueId)), "Issue");

      // Newest event first, which is the order processIssueEvents undoes them in.
      Collections.sort(issueEvents, eventComparator);

      ((CumulativeFlowReportImpl) DnqUtils.getPersistentClassInstance(cumulativeFlowReport, "CumulativeFlowReport")).processIssueEvents(issue, issueEvents, samples, dates, columnsFieldPrototype, columns, cumulativeFlowReport);
      step++;
      // Integer percentage. With 3 issues it reads 33, 66, then 100. When the map is empty the
      // loop never runs, so there is no division by zero.
      calculator.progress = 100 * step / size;
    }

    // Takes the per-day counter lists as filled in place, together with labels, column names and
    // colors.
    return new CumulativeFlowResult(samples, ((CumulativeFlowConfigImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(cumulativeFlowReport, "config"), "CumulativeFlowConfig")).getXLabel(AssociationSemantics.getToOne(cumulativeFlowReport, "config")), ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CalculateCumulativeFlowJob.Total_number_of_tasks", new Object[]{}), columnNames, columnColors);
  }

  /**
   * Orders events by descending timestamp. Equal timestamps fall back to the entities' own
   * compareTo with the arguments swapped, so the order is fixed even for same-millisecond changes.
   */
  private Comparator<Entity> getEventComparator(Entity cumulativeFlowReport) {
    final Comparator<Entity> eventComparator = new Comparator<Entity>() {
      public int compare(Entity current, Entity last) {
        Long t = (Long) PrimitiveAssociationSemantics.get(current, "timestamp", null);
        Long t1 = (Long) PrimitiveAssociationSemantics.get(last, "timestamp", null);

        int result = t1.compareTo(t);
        if (result == 0) {
          result = last.compareTo(current);
        }

        return result;
      }
    };
    return eventComparator;
  }

  /**
   * The custom field prototype's id is compared with each event's memberName, which keeps only
   * changes to that field. The query also keeps only events timestamped from beginTimestamp upward
   * that link to an issue.
   */
  private LongHashMap initIssueToEvents(Iterable<Entity> issues, Long beginTimestamp, Entity cumulativeFlowReport) {
    String prototypeLinkName = ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(((CumulativeFlowConfigImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(cumulativeFlowReport, "config"), "CumulativeFlowConfig")).getCustomFieldPrototype(AssociationSemantics.getToOne(cumulativeFlowReport, "config")), "AbstractCustomFieldPrototype")).getId(((CumulativeFlowConfigImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(cumulativeFlowReport, "config"), "CumulativeFlowConfig")).getCustomFieldPrototype(AssociationSemantics.getToOne(cumulativeFlowReport, "config")));
    String targetIssueLinkName = PersistentEventImpl.getTargetAssociationName("Issue");

    And eventQuery = new And(new And(new PropertyEqual("memberName", prototypeLinkName), new PropertyRange("timestamp", beginTimestamp, PrimitiveAssociationSemantics.positiveInfinity(Long.class))), new LinkNotNull(targetIssueLinkName));
    Iterable<Entity> events = QueryOperations.query(QueryOperations.<Entity>queryGetAll("PersistentEvent"), "PersistentEvent", eventQuery);

    // Get the issueToEvent map
    LongHashMap<List<Entity>> issueToEvent = new LongHashMap();
    // Seeds an empty list per selected issue. Events whose issue has no list here, because it was
    // not selected, are dropped in the next loop.
    for (Entity issue : Sequence.fromIterable(issues)) {
      issueToEvent.put(IssueExt.getLocalId(issue), new ArrayList(0));
    }

    for (Entity event : Sequence.fromIterable(events)) {
      Entity issue = event.getLink(targetIssueLinkName);
      List list = issueToEvent.get(issue.getId().getLocalId());
      if (list != null) {
        list.add(event);
      }
    }

    return issueToEvent;
  }

  /**
   * values is the field state at a point in time, starting from the issue's current values. Each
   * step back through the newest-first events restores the state before that event. revert reports
   * when that state began, and that state is counted for every sampled day whose following
   * midnight it was in effect at. For example: days D1 to D3, an issue created at D1 10:00 in A
   * and moved to B at D2 15:00. The result is B on D3 and D2, and nothing on D1, because an issue
   * is first counted on the first sampled day whose midnight is at or after its creation.
   */
  private void processIssueEvents(Entity issue, List<Entity> events, Map<Long, List<Integer>> samples, List<Long> dates, Entity cfp, Map<String, Integer> columns, Entity cumulativeFlowReport) {
    final Set<Entity> values = new HashSet<Entity>();
    final DateTimeZone timezone = ((UserImpl) DnqUtils.getPersistentClassInstance(((CumulativeFlowConfigImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(cumulativeFlowReport, "config"), "CumulativeFlowConfig")).getOwner(AssociationSemantics.getToOne(cumulativeFlowReport, "config")), "User")).getTimeZone(((CumulativeFlowConfigImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(cumulativeFlowReport, "config"), "CumulativeFlowConfig")).getOwner(AssociationSemantics.getToOne(cumulativeFlowReport, "config")));

    // Make local copy of the issue's current field values
    Sequence.fromIterable(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(cfp, "AbstractCustomFieldPrototype")).getValues(issue, cfp)).visitAll(new IVisitor<Object>() {
      public void visit(Object it) {
        values.add(DnqUtils.cast(it, "Field"));
      }
    });

    // Start right after the end of the last sampled day and walk the dates backwards.
    ListIterator<Long> datesIterator = dates.listIterator(dates.size());
    // The last sampled day in the owner's time zone, with hour and minute set to zero, plus 24
    // hours: the day boundary right after the range.
    Long date = DateTimeArithmetics.plus(DateTimeOperations.convert(DateTimeOperations.with(DateTimeOperations.with(DateTimeOperations.convert(dates.get(ListSequence.fromList(dates).count() - 1), timezone), DateTimeFieldType.hourOfDay(), 0), DateTimeFieldType.minuteOfHour(), 0)), Period.hours(24));

    // Index -1 stands for the current state, before any event has been undone.
    int eventIndex = -1;
    while (eventIndex < events.size()) {
      Long updated = ((CumulativeFlowReportImpl) DnqUtils.getPersistentClassInstance(cumulativeFlowReport, "CumulativeFlowReport")).revert(values, events, issue, eventIndex, cumulativeFlowReport);
      // Only the oldest state, which dates from creation, is held to the stricter per-day check in
      // the counting loop below.
      boolean updatedIsCreated = DateTimeOperations.compare(updated, CompareType.EQ, (Long) PrimitiveAssociationSemantics.get(issue, "created", null), DateTimeFieldType.millisOfSecond());

      // The state began after the current boundary, so it was not in effect there; undo the next
      // event and try the older state.
      if (DateTimeOperations.compare(date, CompareType.NE, null, DateTimeFieldType.millisOfSecond()) && DateTimeOperations.compare(updated, CompareType.GT, date, DateTimeFieldType.millisOfSecond())) {
        eventIndex += 1;
        continue;
      }

      // Runs at least once. Each pass moves to the previous day, counts the current values for it,
      // and keeps going while the state had already begun by that day's midnight, meaning it also
      // covers the day before.
      do {
        if (datesIterator.hasPrevious()) {
          Long rawDate = datesIterator.previous();
          date = DateTimeOperations.convert(DateTimeOperations.with(DateTimeOperations.with(DateTimeOperations.convert(rawDate, timezone), DateTimeFieldType.hourOfDay(), 0), DateTimeFieldType.minuteOfHour(), 0));
          for (Entity item : SetSequence.fromSet(values)) {
            Entity column = DnqUtils.cast(item, "Field");
            // Values whose presentation is not one of the configured columns give null and are not
            // counted.
            Integer columnIndex = MapSequence.fromMap(columns).get(((FieldImpl) DnqUtils.getPersistentClassInstance(column, "Field")).getPresentation(column));
            // A state that dates from creation is counted only if the issue existed at that day's
            // midnight. Any later state is counted for the day even when it began during that day,
            // because it held at the next midnight.
            if (columnIndex != null && (!(updatedIsCreated) || DateTimeOperations.compare(updated, CompareType.LE, date, DateTimeFieldType.millisOfSecond()))) {
              ListSequence.fromList(MapSequence.fromMap(samples).get(rawDate)).setElement(columnIndex, ListSequence.fromList(MapSequence.fromMap(samples).get(rawDate)).getElement(columnIndex) + 1);
            }
          }
        } else {
          // No days are left; a null date ends both loops. Comparing with null works here as the
          // null check.
          date = null;
        }
      } while (DateTimeOperations.compare(date, CompareType.NE, null, DateTimeFieldType.millisOfSecond()) && DateTimeOperations.compare(updated, CompareType.LE, date, DateTimeFieldType.millisOfSecond()));
      if (DateTimeOperations.compare(date, CompareType.EQ, null, DateTimeFieldType.millisOfSecond())) {
        break;
      }
      // Undo one more event. Once eventIndex reaches the event count, the oldest state has been
      // handled and the loop ends.
      eventIndex += 1;
    }
  }

  /**
   * Undoing an event removes the values it added and puts back the values it removed, which gives
   * the state just before it. The method returns when that state began: the timestamp of the next
   * older event, or the issue's creation time when none is left. With index -1 nothing is undone,
   * and with no events it returns the creation time at once.
   */
  private Long revert(final Set<Entity> values, List<Entity> events, Entity issue, int index, Entity cumulativeFlowReport) {
    /**
     * Rewind changes back down to the current index.
     */
    Entity event = null;
    if (index != -1) {
      event = ((Entity) events.get(index));
    }

    if (!(EntityOperations.equals(event, null))) {
      Sequence.fromIterable(((PersistentEventImpl) DnqUtils.getPersistentClassInstance(event, "PersistentEvent")).getAddedLinks(event)).visitAll(new IVisitor<Entity>() {
        public void visit(Entity it) {
          values.remove(it);
        }
      });

      Sequence.fromIterable(((PersistentEventImpl) DnqUtils.getPersistentClassInstance(event, "PersistentEvent")).getRemovedLinks(event)).visitAll(new IVisitor<Entity>() {
        public void visit(Entity it) {
          values.add(it);
        }
      });
    }

    /**
     * Retrieve the timestamp of previous event. If there is no previous event - use issue creation timestamp.
     */
    if (index + 1 == events.size()) {
      return (Long) PrimitiveAssociationSemantics.get(issue, "created", null);
    }
    return (Long) PrimitiveAssociationSemantics.get(((Entity) events.get(index + 1)), "timestamp", null);
  }

  @Override
  public ReportDataBean toDataJaxb(CumulativeFlowResult data, Entity  cumulativeFlowReport) {
    // Wraps the computed result and the report entity into the bean that is serialized for
    // clients.
    return new CumulativeFlowBean(data, cumulativeFlowReport);
  }

  @Override
  public ReportParameters getParameters(Entity  cumulativeFlowReport) {
    // Parameters are built from the report entity.
    return new CumulativeFlowReportParameters(cumulativeFlowReport);
  }

  @Override
  protected boolean requiresRecalculation(Entity cumulativeFlowReport) {
    // Besides the base rules, a change to the config link in the current transaction forces
    // recalculation.
    return super.requiresRecalculation(cumulativeFlowReport) || EntityOperations.hasChanges((TransientEntity) cumulativeFlowReport, "config");
  }

  @Override
  public boolean canRead(Entity user, Entity cumulativeFlowReport) {
    // Reading is also allowed for a hidden report with a sprint-based config when canViewAgile
    // passes for the sprint's agile. Note that this check is not given the user argument.
    return super.canRead(user, cumulativeFlowReport) || ((Boolean) PrimitiveAssociationSemantics.get(cumulativeFlowReport, "hidden", Boolean.class, null) && DnqUtils._instanceOf(AssociationSemantics.getToOne(cumulativeFlowReport, "config"), "SprintBasedCumulativeFlowConfig") && (((AgileImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(AssociationSemantics.getToOne(DnqUtils.cast(AssociationSemantics.getToOne(cumulativeFlowReport, "config"), "SprintBasedCumulativeFlowConfig"), "sprint"), "agile"), "Agile")).canViewAgile(AssociationSemantics.getToOne(AssociationSemantics.getToOne(DnqUtils.cast(AssociationSemantics.getToOne(cumulativeFlowReport, "config"), "SprintBasedCumulativeFlowConfig"), "sprint"), "agile"))));
  }

  @Override
  public boolean canRecalculate(Entity user, Entity cumulativeFlowReport) {
    // Same extra condition as canRead: a hidden, sprint-based report whose sprint's agile passes
    // canViewAgile.
    return super.canRecalculate(user, cumulativeFlowReport) || ((Boolean) PrimitiveAssociationSemantics.get(cumulativeFlowReport, "hidden", Boolean.class, null) && DnqUtils._instanceOf(AssociationSemantics.getToOne(cumulativeFlowReport, "config"), "SprintBasedCumulativeFlowConfig") && (((AgileImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(AssociationSemantics.getToOne(DnqUtils.cast(AssociationSemantics.getToOne(cumulativeFlowReport, "config"), "SprintBasedCumulativeFlowConfig"), "sprint"), "agile"), "Agile")).canViewAgile(AssociationSemantics.getToOne(AssociationSemantics.getToOne(DnqUtils.cast(AssociationSemantics.getToOne(cumulativeFlowReport, "config"), "SprintBasedCumulativeFlowConfig"), "sprint"), "agile"))));
  }

  @Override
  public Iterable<Entity> getMandatoryLinkedCustomFieldPrototypes(Entity cumulativeFlowReport) {
    // An independent config names its own custom field prototype, through the link
    // "customFieldProtype", and that prototype alone is returned; other configs use the base rule.
    if (DnqUtils._instanceOf(AssociationSemantics.getToOne(cumulativeFlowReport, "config"), "IndependentCumulativeFlowConfig")) {
      return QueryOperations.singleton(AssociationSemantics.getToOne(DnqUtils.cast(AssociationSemantics.getToOne(cumulativeFlowReport, "config"), "IndependentCumulativeFlowConfig"), "customFieldProtype"));
    } else {
      return super.getMandatoryLinkedCustomFieldPrototypes(cumulativeFlowReport);
    }
  }

  @Override
  protected boolean shouldInvalidate(Long now, Entity cumulativeFlowReport) {
    // The range end, resolved against now; the check below decides from it whether the base rule
    // is consulted.
    Long to = ((CumulativeFlowConfigImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(cumulativeFlowReport, "config"), "CumulativeFlowConfig")).getRange(now, AssociationSemantics.getToOne(cumulativeFlowReport, "config")).getTo();
    // If the range has ended and the report was never calculated, or was last calculated after the
    // range end, the report is not invalidated. For example, to = yesterday and lastCalculated =
    // today gives false. Otherwise the base rule decides.
    if (DateTimeOperations.compare(to, CompareType.LT, now, DateTimeFieldType.millisOfSecond()) && (DateTimeOperations.compare((Long) PrimitiveAssociationSemantics.get(cumulativeFlowReport, "lastCalculated", null), CompareType.EQ, null, DateTimeFieldType.millisOfSecond()) || DateTimeOperations.compare((Long) PrimitiveAssociationSemantics.get(cumulativeFlowReport, "lastCalculated", null), CompareType.GT, to, DateTimeFieldType.millisOfSecond()))) {
      return false;
    }
    return super.shouldInvalidate(now, cumulativeFlowReport);
  }

  public static Entity constructor() {
    // Looks up the instance registered for the type and delegates to its non-static constructor.
    return ((CumulativeFlowReportImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  public static Entity constructor(Entity config, String name) {
    return ((CumulativeFlowReportImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(config, name, __ENTITY_TYPE__);
  }

  /**
   * The returned creator narrows the parent's query by name and by config only for the names
   * listed in queriedParams. On creation it always sets both name and config, after the parent's
   * own setup.
   */
  protected static BasePersistentClassImpl.QueryingEntityCreator getEntityCreator(String entityType, final Entity config, final String name, final Set<String> queriedParams) {
    final BasePersistentClassImpl.QueryingEntityCreator parent = BasePersistentClassImpl.getEntityCreator(entityType, queriedParams);
    final String capturedName = name;
    final Entity capturedConfig = config;
    return new BasePersistentClassImpl.QueryingEntityCreator(entityType) {
      public Iterable<Entity> query() {
        Iterable<Entity> result = ((Iterable<Entity>) parent.query());
        if (queriedParams.contains("name")) {
          result = QueryOperations.query(result, __ENTITY_TYPE__, new PropertyEqual("name", capturedName));
        }
        if (queriedParams.contains("config")) {
          result = QueryOperations.query(result, __ENTITY_TYPE__, new LinkEqual("config", capturedConfig));
        }
        return result;
      }

      public void created(@NotNull Entity entity) {
        if (entity == null) {
          throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "entity", "jetbrains/charisma/smartui/cumulativeFlowReport/CumulativeFlowReportImpl$6", "created"));
        }
        parent.created(entity);
        PrimitiveAssociationSemantics.set(entity, "name", capturedName, String.class);
        AggregationAssociationSemantics.setOneToOne(entity, "config", "report", capturedConfig);
      }
    };
  }

  public static Entity findOrCreate(Entity config, String name, String[] queriedParams) {
    // queriedParams picks which of name and config the lookup filters on.
    return getEntityCreator(__ENTITY_TYPE__, config, name, BasePersistentClassImpl.buildSet(queriedParams)).create();
  }

  /**
   * The entity type name used to register this class, look it up and type the creator's queries.
   */
  private static String __ENTITY_TYPE__ = "CumulativeFlowReport";
}
