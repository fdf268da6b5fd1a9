/*
 * Base report that compares two complementary event series over a date range. getData fixes the
 * current time and builds a period that excludes the future. It then gets an event builder from
 * createDataBuilder, feeds it every in-range event of the report's recently updated issues, and
 * asks it for the final RateReportData. Subclasses must override createDataBuilder and may replace
 * the series ids. toDataJaxb and getParameters wrap the data and the entity in their XML beans.
 */
package jetbrains.charisma.smartui.report.rate;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.event.Event;
import jetbrains.charisma.event.EventMethods;
import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.smartui.parser.date.DatePeriod;
import jetbrains.charisma.smartui.report.AbstractHistoryReportImpl;
import jetbrains.charisma.smartui.report.PeriodWithoutFuture;
import jetbrains.charisma.smartui.report.ReportCalculationException;
import jetbrains.charisma.smartui.report.ReportCalculator;
import jetbrains.charisma.smartui.report.ReportDataBean;
import jetbrains.charisma.smartui.report.ReportImpl;
import jetbrains.charisma.smartui.report.ReportParameters;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyRange;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RateReportImpl extends AbstractHistoryReportImpl<RateReportData> {

    private static String __ENTITY_TYPE__ = "RateReport";

    private static final String POSITIVE_SERIES_ID = "positive";
    private static final String NEGATIVE_SERIES_ID = "negative";

    @Override
    public void run() {
        DnqUtils.<RateReportImpl>setPersistentClassInstance(__ENTITY_TYPE__, this);
    }

    @Override
    protected Entity _constructor(final String _entityType_) {

        Entity entity = super._constructor(_entityType_);

        return entity;
    }

    @Override
    public RateReportData getData(ReportCalculator calculator, Entity entity) throws ReportCalculationException {
        // Read once, so that the period and the builder share the same current time.
        Long now = System.currentTimeMillis();
        DatePeriod period = new PeriodWithoutFuture(AssociationSemantics.<Entity>getToOne(entity, "range"), now);
        // Calls go through the persistent class instance registered for the entity, so a subclass
        // such as the fix-rate report supplies its own builder and series ids.
        ComplementaryEventDataBuilder db = DnqUtils.<RateReportImpl>getPersistentClassInstance(entity, "RateReport").createDataBuilder(period, now, entity);
        DnqUtils.<RateReportImpl>getPersistentClassInstance(entity, "RateReport").collectComplementaryEvents(db, calculator, entity);
        return db.build(DnqUtils.<RateReportImpl>getPersistentClassInstance(entity, "RateReport").getPositiveSeriesId(entity), DnqUtils.<RateReportImpl>getPersistentClassInstance(entity, "RateReport").getNegativeSeriesId(entity));
    }


    private void collectComplementaryEvents(ComplementaryEventDataBuilder builder, ReportCalculator calculator, Entity entity) {

        Long from = builder.getFrom();
        Long to = builder.getTo();

        // Only issues updated at or after the start of the period can carry events inside it, so
        // the query narrows by update time. toListSequence materializes the result so its size can
        // drive progress.
        Iterable<Entity> issues = Sequence.fromIterable(QueryOperations.query(DnqUtils.<ReportImpl>getPersistentClassInstance(entity, "Report").getIssues(null, null, entity), "Issue", new PropertyRange("updated", from, PrimitiveAssociationSemantics.<Long>positiveInfinity(Long.class)))).toListSequence();
        int size = QueryOperations.getSize(issues);
        int step = 0;
        for (Entity issue : Sequence.fromIterable(issues)) {
            for (Event event : Sequence.fromIterable(EventMethods.getInMemoryEvents(issue))) {
                Long timestamp = event.getTimestamp();
                // Events at or after the end bound are skipped rather than ending the scan,
                // because events further on may still fall inside the period.
                if (timestamp >= to) {
                    continue;
                }
                // The first event older than the period ends this issue's scan, which treats the
                // events as ordered newest first.
                if (timestamp < from) {
                    break;
                }
                builder.handleEvent(event);
            }
            step++;
            // Progress is a whole percentage: with 4 issues it goes 25, 50, 75, 100. size is never
            // zero here, because the loop body runs only for a non-empty list.
            calculator.progress = 100 * step / size;
        }
    }

    /**
     * The base version only rejects a null entity and otherwise refuses to run, so every concrete
     * rate report must override it.
     */
    protected ComplementaryEventDataBuilder createDataBuilder(DatePeriod period, Long now, Entity entity) throws ReportCalculationException {
        if (EntityOperations.equals(entity, null)) {
            throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
        }
        throw new UnsupportedOperationException("Abstract method called.");
    }

    protected String getPositiveSeriesId(Entity entity) {
        return POSITIVE_SERIES_ID;
    }

    protected String getNegativeSeriesId(Entity entity) {
        return NEGATIVE_SERIES_ID;
    }

    /**
     * An empty project list means every project for which isAccessible with READ holds. Otherwise
     * the listed projects are used as they are, with no access check.
     */
    protected Iterable<Entity> getAccessibleProjects(Entity entity) {
        return (QueryOperations.isEmpty(AssociationSemantics.<Entity>getToMany(entity, "projects")) ?
                Sequence.fromIterable(QueryOperations.<Entity>queryGetAll("Project")).where(new IWhereFilter<Entity>() {
                    public boolean accept(Entity it) {
                        return DnqUtils.<ProjectImpl>getPersistentClassInstance(it, "Project").isAccessible(Operation.READ, it);
                    }
                }) :
                AssociationSemantics.<Entity>getToMany(entity, "projects"));
    }

    @Override
    public ReportDataBean toDataJaxb(RateReportData data, Entity entity) {
        return new RateReportDataBean(data, entity);
    }

    @Override
    public ReportParameters getParameters(Entity entity) {
        return new RateReportParameters(entity);
    }

    public static Entity constructor() {

        return DnqUtils.<RateReportImpl>getPersistentClassInstance(null, __ENTITY_TYPE__)._constructor(__ENTITY_TYPE__);
    }
}
