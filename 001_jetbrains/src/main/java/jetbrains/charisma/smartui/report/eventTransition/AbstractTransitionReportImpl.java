/*
 * Computes the flat distribution for transition reports: issues whose report custom field moved
 * into a target state, and optionally out of a source state, inside the report's time range,
 * bucketed by the x-axis field. getData first narrows PersistentEvents by the added and removed
 * link, target type, timestamp and member name. It then intersects the touched issues with the
 * issues matched by the report's search query and builds one Column per found x-axis value,
 * reporting progress to the calculator. Subclasses supply the source and target states. The class
 * also decides when saved data must be recalculated or invalidated.
 */
package jetbrains.charisma.smartui.report.eventTransition;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import jetbrains.charisma.event.PersistentEventImpl;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.filter.FilterParam;
import jetbrains.charisma.smartui.filter.FilterParams;
import jetbrains.charisma.smartui.matrixReport.Column;
import jetbrains.charisma.smartui.matrixReport.DistributionReportUtils;
import jetbrains.charisma.smartui.parser.date.DatePeriod;
import jetbrains.charisma.smartui.parser.search.ParseResult;
import jetbrains.charisma.smartui.parser.search.Parser;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.smartui.report.AbstractTimeRangeImpl;
import jetbrains.charisma.smartui.report.PeriodWithoutFuture;
import jetbrains.charisma.smartui.report.ReportCalculator;
import jetbrains.charisma.smartui.report.ReportDataBean;
import jetbrains.charisma.smartui.report.ReportImpl;
import jetbrains.charisma.smartui.report.ReportParameters;
import jetbrains.charisma.smartui.report.flatDistribution.FlatDistributionData;
import jetbrains.charisma.smartui.report.flatDistribution.FlatDistributionDataBean;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.PropertyRange;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.ILeftCombinator;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTimeFieldType;

public class AbstractTransitionReportImpl extends ReportImpl<FlatDistributionData> {
  /**
   * The entity type name is used both to register this instance in run() and to build new entities
   * in constructor().
   */
  private static String __ENTITY_TYPE__ = "AbstractTransitionReport";
  protected static Log log = LogFactory.getLog(AbstractTransitionReportImpl.class);

  @Override
  public void run() {
    // Registers this object as the persistent-class handler for the entity type, so
    // getPersistentClassInstance lookups, including the one in constructor(), resolve to it.
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }


  @Override
  protected Entity _constructor(String _entityType_) {
    Entity _this_ = super._constructor(_entityType_);
    // Every new report gets its own aggregated EventTransitionReportAxis under "xAxis", with
    // "report" as the back link; getData and getMandatoryLinkedCustomFieldPrototypes read this
    // axis.
    AggregationAssociationSemantics.setOneToOne(_this_, "xAxis", "report", EventTransitionReportAxisImpl.constructor());
    return _this_;
  }

  /**
   * Subclasses must override this; the base version rejects a null report with
   * NullPointerException and otherwise throws UnsupportedOperationException.
   */
  protected Iterable<Entity> getSourceStates(Entity report) {
    if (EntityOperations.equals(report, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  protected Iterable<Entity> getTargetStates(Entity report) {
    if (EntityOperations.equals(report, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  @Override
  public FlatDistributionData getData(ReportCalculator calculator, Entity _this_) {
    // The id of the report's custom field prototype is the member name; it yields the added and
    // removed event link names and filters events by memberName further down.
    String memberName = ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(_this_, "customFieldPrototype"), "AbstractCustomFieldPrototype")).getId(AssociationSemantics.getToOne(_this_, "customFieldPrototype"));
    Iterable<Entity> events = QueryOperations.empty("PersistentEvent");
    String addedLinkName = PersistentEventImpl.getAddedLinkName(memberName);
    // With target states A and B, the candidates are the union of events whose added link points
    // to A or to B; with no target states, every PersistentEvent is a candidate.
    boolean noTargetStates = true;
    for (Entity targetState : Sequence.fromIterable(getTargetStates(_this_))) {
      noTargetStates = false;
      events = QueryOperations.union(events, QueryOperations.query("PersistentEvent", new LinkEqual(addedLinkName, targetState)));
    }
    if (noTargetStates) {
      events = QueryOperations.queryGetAll("PersistentEvent");
    }
    Iterable<Entity> fromSourceState = QueryOperations.empty("PersistentEvent");
    String removedLinkName = PersistentEventImpl.getRemovedLinkName(memberName);
    // Source states only narrow the candidates when at least one exists; with none, the removed
    // value is not restricted at all.
    boolean anySourceStates = false;
    for (Entity sourceState : Sequence.fromIterable(getSourceStates(_this_))) {
      anySourceStates = true;
      fromSourceState = QueryOperations.union(fromSourceState, QueryOperations.query("PersistentEvent", new LinkEqual(removedLinkName, sourceState)));
    }
    if (anySourceStates) {
      events = QueryOperations.intersect(events, fromSourceState);
    }
    // Keeps only events whose target is an Issue.
    events = PersistentEventImpl.byTargetType(events, "Issue");
    DatePeriod period = new PeriodWithoutFuture(AssociationSemantics.getToOne(_this_, "range"), System.currentTimeMillis());
    // The timestamp is bounded below by period.getFrom() and above by period.getTo(), expressed as
    // two one-sided ranges joined with And.
    events = QueryOperations.query(events, "PersistentEvent", new And(new PropertyRange("timestamp", period.getFrom(), PrimitiveAssociationSemantics.positiveInfinity(Long.class)), new PropertyRange("timestamp", PrimitiveAssociationSemantics.negativeInfinity(Long.class), period.getTo())));

    Context mainContext = new Context();
    Parser parser = (Parser) ServiceLocator.getBean("parser");
    // Parses the report's query against its projects; mainContext is filled here and passed on to
    // getIssues.
    ParseResult searchResult = parser.parse(AssociationSemantics.getToMany(_this_, "projects"), (String) PrimitiveAssociationSemantics.get(_this_, "query", String.class, null), mainContext);
    Iterable<Entity> _issues = getIssues(searchResult, mainContext, _this_);
    // Filtering by memberName matters most when no target states were given, because the
    // candidates then include every event; only issues targeted by this field's events are kept.
    _issues = QueryOperations.intersect(PersistentEventImpl.getTargetIssues(QueryOperations.query(events, "PersistentEvent", new PropertyEqual("memberName", memberName))), _issues);
    QueryOperations.getSize(_issues);

    Entity currentProject = AssociationSemantics.getToOne(_this_, "owner");
    // Loads the filter values for the x-axis from the parsed search and the narrowed issues; a
    // null result yields empty data.
    FilterParams xParams = DistributionReportUtils.loadParams(searchResult, _issues, AssociationSemantics.getToOne(_this_, "xAxis"), currentProject, QueryOperations.getFirst(AssociationSemantics.getToMany(_this_, "projects")));
    int xCounter = 0;
    int xCurrentProgress = 0;
    String xAlternativeXAxisName = null;
    if (xParams != null) {
      Set<FilterParam> xPresentParams = xParams.getFoundParams();
      int xTotal = SetSequence.fromSet(xPresentParams).count();
      // The array is sized to the number of found params, and xCounter is both the next slot and
      // the column index.
      Column[] xAxis = new Column[xTotal];
      for (final FilterParam xParam : SetSequence.fromSet(xPresentParams)) {
        String avatarUrl = DistributionReportUtils.getAvatarUrl(xParam.getFilterField());
        Iterable<Entity> xIssues = QueryOperations.intersect(_issues, xParam.getIssuesFilter());
        // Each column's size is the rough size of the overall issues intersected with that param's
        // issue filter.
        xAxis[xCounter] = new Column(xParam, null, DistributionReportUtils.getQueryString(searchResult, new FilterParam[]{xParam}), ((ReportImpl) DnqUtils.getPersistentClassInstance(_this_, "Report")).getDisplayNameWithoutMe(xParam, _this_), QueryOperations.roughSize(xIssues), xCounter, avatarUrl);

        if (log.isDebugEnabled()) {
          log.debug("Found issues for user " + ((ReportImpl) DnqUtils.getPersistentClassInstance(_this_, "Report")).getDisplayNameWithoutMe(xParam, _this_) + Sequence.fromIterable(xIssues).foldLeft(" ", new ILeftCombinator<Entity, String>() {
            public String combine(String s, Entity it) {
              return s + ((IssueImpl) DnqUtils.getPersistentClassInstance(it, "Issue")).getId(it) + ", ";
            }
          }));
        }

        if ((xAlternativeXAxisName == null || xAlternativeXAxisName.length() == 0)) {
          xAlternativeXAxisName = xParam.getFilterGroup().getPresentation();
        }
        // Progress is the integer percentage of params handled so far; with 3 params it reports
        // 33, 66 and then 100, because the counter is incremented before dividing.
        xCurrentProgress = (100 * ++xCounter) / xTotal;
        calculator.progress = xCurrentProgress;
      }

      // Sorting happens only after every slot is filled, using the report's "xSortOrder".
      DistributionReportUtils.sort(xAxis, AssociationSemantics.getToOne(_this_, "xSortOrder"));

      return new FlatDistributionData(xAxis);
    } else {
      return new FlatDistributionData();
    }
  }

  @Override
  public ReportDataBean toDataJaxb(FlatDistributionData data, Entity _this_) {
    return new FlatDistributionDataBean(data, _this_);
  }

  @Override
  public ReportParameters getParameters(Entity _this_) {
    return new EventTransitionReportParameters(_this_);
  }

  @Override
  protected boolean requiresRecalculation(Entity _this_) {
    // Besides the base conditions, a change to the range, the custom field prototype or the sort
    // order forces recalculation.
    return super.requiresRecalculation(_this_) || EntityOperations.hasChanges((TransientEntity) _this_, "range") || EntityOperations.hasChanges((TransientEntity) _this_, "customFieldPrototype") || EntityOperations.hasChanges((TransientEntity) _this_, "xSortOrder");
  }

  @Override
  protected boolean shouldInvalidate(Long _timestamp_, Entity _this_) {
    // Despite its name, absoluteFrom holds the end of the range, computed at the given timestamp.
    Long absoluteFrom = ((AbstractTimeRangeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(_this_, "range"), "AbstractTimeRange")).getRange(_timestamp_, AssociationSemantics.getToOne(_this_, "range")).getTo();
    // Skips invalidation when the range ended before the timestamp and the report was either never
    // calculated or calculated after the range ended. For example, with the range ending at 100
    // and the timestamp at 150, a lastCalculated of 120 returns false, while 90 falls through to
    // the base check.
    if (DateTimeOperations.compare(absoluteFrom, CompareType.LT, _timestamp_, DateTimeFieldType.millisOfSecond()) && (DateTimeOperations.compare((Long) PrimitiveAssociationSemantics.get(_this_, "lastCalculated", null), CompareType.EQ, null, DateTimeFieldType.millisOfSecond()) || DateTimeOperations.compare((Long) PrimitiveAssociationSemantics.get(_this_, "lastCalculated", null), CompareType.GT, absoluteFrom, DateTimeFieldType.millisOfSecond()))) {
      return false;
    }
    return super.shouldInvalidate(_timestamp_, _this_);
  }

  @Override
  public Iterable<Entity> getMandatoryLinkedCustomFieldPrototypes(Entity _this) {
    // Always lists the report's own prototype, and adds the x-axis prototype only when the axis
    // has one.
    List<Entity> result = ListSequence.fromList(new ArrayList());
    ListSequence.fromList(result).addElement(AssociationSemantics.getToOne(_this, "customFieldPrototype"));
    if (!(EntityOperations.equals(AssociationSemantics.getToOne(AssociationSemantics.getToOne(_this, "xAxis"), "customFieldPrototype"), null))) {
      ListSequence.fromList(result).addElement(AssociationSemantics.getToOne(AssociationSemantics.getToOne(_this, "xAxis"), "customFieldPrototype"));
    }
    return result;
  }

  public static Entity constructor() {
    // Static factory that finds the instance registered in run() and builds a new entity of this
    // type, complete with its x-axis.
    return ((AbstractTransitionReportImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }
}
