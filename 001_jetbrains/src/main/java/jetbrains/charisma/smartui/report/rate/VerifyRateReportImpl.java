/*
 * Verify-rate report behaviour: run registers this object as the persistent class instance for
 * "VerifyRateReport", and the rate report base gets a VerifyRateDataBuilder plus the series ids
 * "verified" and "reopened". constructor() depends on that registration having happened.
 */
package jetbrains.charisma.smartui.report.rate;

import jetbrains.charisma.smartui.parser.date.DatePeriod;
import jetbrains.charisma.smartui.report.ReportCalculationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class VerifyRateReportImpl extends RateReportImpl {

    private static String __ENTITY_TYPE__ = "VerifyRateReport";

    public void run() {
        DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
    }

    protected Entity _constructor(String _entityType_) {
        Entity entity = super._constructor(_entityType_);

        return entity;
    }

    @Override
    protected ComplementaryEventDataBuilder createDataBuilder(DatePeriod period, Long now, Entity entity) throws ReportCalculationException {
        // The builder sorts states only for projects the report entity can access, and it may
        // throw ReportCalculationException.
        return new VerifyRateDataBuilder(period, now, ((RateReportImpl) DnqUtils.getPersistentClassInstance(entity, "RateReport")).getAccessibleProjects(entity));
    }

    protected String getPositiveSeriesId(Entity entity) {
        return POSITIVE_SERIES_ID;
    }

    protected String getNegativeSeriesId(Entity entity) {
        return NEGATIVE_SERIES_ID;
    }

    private static final String POSITIVE_SERIES_ID = "verified";
    private static final String NEGATIVE_SERIES_ID = "reopened";

    public static Entity constructor() {
        // Builds a "VerifyRateReport" entity through the instance registered in run.
        return ((VerifyRateReportImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
    }
}
