/*
 * Computes interval-report data by walking the in-memory events of each issue the report selects.
 * In events are paired with out events into intervals, which are fed to a LifetimeDataBuilder
 * bounded by the report's date range. Subclasses decide which events count as in or out through
 * isInEvent and isOutEvent; here both only throw. getData fixes one current time for both range
 * and builder, and the scan reports progress on the calculator. The builder's result is shaped by
 * the windowSize property, and a change to that property also forces recalculation.
 */
package jetbrains.charisma.smartui.report.interval;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.event.Event;
import jetbrains.charisma.event.EventMethods;
import jetbrains.charisma.smartui.parser.date.DatePeriod;
import jetbrains.charisma.smartui.report.AbstractHistoryReportImpl;
import jetbrains.charisma.smartui.report.PeriodWithoutFuture;
import jetbrains.charisma.smartui.report.ReportCalculator;
import jetbrains.charisma.smartui.report.ReportDataBean;
import jetbrains.charisma.smartui.report.ReportImpl;
import jetbrains.charisma.smartui.report.ReportParameters;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class AbstractIntervalReportImpl extends AbstractHistoryReportImpl<IntervalReportData> {


    @Override
    public void run() {
        // Registers this instance under its entity type name; constructor() later looks the
        // instance up by that same name, so this registration has to happen first.
        DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
    }

    @Override
    protected Entity _constructor(String _entityType_) {
        Entity entity = super._constructor(_entityType_);
        return entity;
    }

    @Override
    public IntervalReportData getData(ReportCalculator calculator, Entity entity) {
        // Read once so that the period and the builder share the same instant.
        final Long now = System.currentTimeMillis();
        DatePeriod period = new PeriodWithoutFuture(AssociationSemantics.getToOne(entity, "range"), now);
        LifetimeDataBuilder db = new LifetimeDataBuilder(period, now);
        ((AbstractIntervalReportImpl) DnqUtils.getPersistentClassInstance(entity, "AbstractIntervalReport")).collectIntervalsIntersectedRange(db, calculator, entity);
        // windowSize is read with a null default, so an unset property reaches build as null.
        return db.build((Integer) PrimitiveAssociationSemantics.get(entity, "windowSize", Integer.class, null));
    }

    private void collectIntervalsIntersectedRange(LifetimeDataBuilder builder, ReportCalculator calculator, Entity entity) {
        // Range bounds as the builder holds them: an out event before from ends the scan of an
        // issue, and an interval is added only when its start is before to.
        Long from = builder.getFrom();
        Long to = builder.getTo();
        // Materialized into a list so its size can be taken for progress before it is iterated.
        Iterable<Entity> issues = Sequence.<Entity>fromIterable(((ReportImpl) DnqUtils.getPersistentClassInstance(entity, "Report")).getIssues(null, null, entity)).toListSequence();
        int size = QueryOperations.getSize(issues);
        int step = 0;
        for (Entity issue : Sequence.fromIterable(issues)) {

            // End time of an interval still waiting for its start: an in event pairs with the
            // latest out event seen before it, in this iteration order.
            Long outTime = null;
            for (Event event : Sequence.fromIterable(EventMethods.getInMemoryEvents(issue))) {
                Long timestamp = event.getTimestamp();
                if (((AbstractIntervalReportImpl) DnqUtils.getPersistentClassInstance(entity, "AbstractIntervalReport")).isOutEvent(event, entity)) {
                    outTime = timestamp;
                    // An out event before the range start stops the scan of this issue; the events
                    // after it are not looked at.
                    if (timestamp < from) {
                        break;
                    }
                } else if (((AbstractIntervalReportImpl) DnqUtils.getPersistentClassInstance(entity, "AbstractIntervalReport")).isInEvent(event, entity)) {
                    // Example with from 100 and to 200: an out at 180 followed by an in at 150
                    // adds the interval 150 to 180. An in at 250 after that out adds nothing,
                    // because 250 is not before to. outTime is cleared in both cases.
                    if (outTime != null) {
                        if (timestamp < to) {
                            builder.addInterval(timestamp, outTime);
                        }
                        outTime = null;
                    } else {
                        // With no pending out, the interval is still open, so it is added with a
                        // null end, again only if it starts before to.
                        if (timestamp < to) {
                            builder.addInterval(timestamp, null);
                        }
                    }

                    // Checked after the interval is recorded, so an in event before from still
                    // contributes its interval before the scan of this issue stops.
                    if (timestamp < from) {
                        break;
                    }
                }
            }
            step++;
            // Integer percentage of issues done: step 1 of 3 gives 33. With no issues the loop
            // never runs, so size is never zero here.
            calculator.progress = 100 * step / size;
        }
    }


    /**
     * Subclasses must override this; the base throws NullPointerException for a null report and
     * UnsupportedOperationException otherwise.
     */
    protected boolean isInEvent(Event event, Entity entity) {
        if (EntityOperations.equals(entity, null)) {
            throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
        }
        throw new UnsupportedOperationException("Abstract method called.");
    }

    /**
     * Same contract as isInEvent; subclasses decide which events close an interval.
     */
    protected boolean isOutEvent(Event event, Entity entity) {
        if (EntityOperations.equals(entity, null)) {
            throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
        }
        throw new UnsupportedOperationException("Abstract method called.");
    }

    @Override
    public ReportDataBean toDataJaxb(IntervalReportData data, Entity entity) {
        return new IntervalReportDataBean(data, entity);
    }

    @Override
    public ReportParameters getParameters(Entity entity) {
        return new IntervalReportParameters(entity);
    }


    @Override
    protected boolean requiresRecalculation(Entity entity) {
        // windowSize feeds build, so changing it forces a recalculation on top of the base
        // conditions.
        return super.requiresRecalculation(entity) || EntityOperations.hasChanges(((TransientEntity) entity), "windowSize");
    }


    /**
     * Creates a new entity of this type through the instance that run() registered under the type
     * name.
     */
    public static Entity constructor() {
        return ((AbstractIntervalReportImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
    }

    /**
     * Private, so each subclass keeps its own type name, and its run and constructor use that
     * name.
     */
    private static String __ENTITY_TYPE__ = "AbstractIntervalReport";
}
