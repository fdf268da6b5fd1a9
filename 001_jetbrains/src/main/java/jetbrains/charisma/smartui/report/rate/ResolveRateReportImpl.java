/*
 * Resolve-rate report behaviour: run registers this object as the persistent class instance for
 * "ResolveRateReport", and the rate report base gets a ResolveRateDataBuilder plus the series ids
 * "resolved" and "unresolved". constructor() looks up that registered instance, so run must have
 * happened before any report is constructed.
 */
package jetbrains.charisma.smartui.report.rate;

import jetbrains.charisma.smartui.parser.date.DatePeriod;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class ResolveRateReportImpl extends RateReportImpl {

    private static String __ENTITY_TYPE__ = "ResolveRateReport";

    @Override
    public void run() {
        DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
    }

    /**
     * Adds nothing beyond the base constructor for the given entity type.
     */
    protected Entity _constructor(String _entityType_) {
        Entity entity = super._constructor(_entityType_);

        return entity;
    }

    @Override
    protected ComplementaryEventDataBuilder createDataBuilder(DatePeriod period, Long now, Entity entity) {
        return new ResolveRateDataBuilder(period, now);
    }

    protected String getPositiveSeriesId(Entity entity) {
        return POSITIVE_SERIES_ID;
    }

    @Override
    protected String getNegativeSeriesId(Entity entity) {
        return NEGATIVE_SERIES_ID;
    }

    private static final String POSITIVE_SERIES_ID = "resolved";
    private static final String NEGATIVE_SERIES_ID = "unresolved";

    public static Entity constructor() {
        // Looks up the instance registered in run, with a null entity, then builds a
        // "ResolveRateReport" entity through it.
        return ((ResolveRateReportImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
    }

}
