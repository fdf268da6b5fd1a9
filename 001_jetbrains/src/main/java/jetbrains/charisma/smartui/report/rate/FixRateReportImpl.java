/*
 * Fix-rate variant of the rate report. It plugs FixRateDataBuilder into the calculation inherited
 * from RateReportImpl and labels its two series "fixed" and "reported". run registers this
 * instance under the "FixRateReport" entity type, and constructor looks that instance up by the
 * same type to create new entities.
 */
package jetbrains.charisma.smartui.report.rate;

import jetbrains.charisma.smartui.parser.date.DatePeriod;
import jetbrains.charisma.smartui.report.ReportCalculationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class FixRateReportImpl extends RateReportImpl {

    private static String __ENTITY_TYPE__ = "FixRateReport";

    private static final String POSITIVE_SERIES_ID = "fixed";
    private static final String NEGATIVE_SERIES_ID = "reported";

    @Override
    public void run() {
        DnqUtils.<FixRateReportImpl>setPersistentClassInstance(__ENTITY_TYPE__, this);
    }

    @Override
    protected Entity _constructor(final String _entityType_) {

        Entity entity = super._constructor(_entityType_);

        return entity;
    }


    @Override
    protected ComplementaryEventDataBuilder createDataBuilder(DatePeriod period, Long now, Entity entity) throws ReportCalculationException {
        // Projects come from the report's own project list, or are all readable projects when that
        // list is empty.
        return new FixRateDataBuilder(period, now, DnqUtils.<RateReportImpl>getPersistentClassInstance(entity, "RateReport").getAccessibleProjects(entity));
    }

    @Override
    protected String getPositiveSeriesId(Entity entity) {
        // Returns the same literal as POSITIVE_SERIES_ID.
        return "fixed";
    }

    @Override
    protected String getNegativeSeriesId(Entity entity) {
        // Returns the same literal as NEGATIVE_SERIES_ID.
        return "reported";
    }

    public static Entity constructor() {

        return DnqUtils.<FixRateReportImpl>getPersistentClassInstance(null, __ENTITY_TYPE__)._constructor(__ENTITY_TYPE__);
    }
}
