/*
 * Rendering settings for the "ResolveRateReport" type, whose new reports come from
 * ResolveRateReportImpl.constructor().
 */
package jetbrains.charisma.smartui.report.rate;

import jetbrains.exodus.entitystore.Entity;

public class ResolveRateReportRenderingSettings extends RateReportRenderingSettings<Entity> {

    public ResolveRateReportRenderingSettings() {
        super("ResolveRateReport", "ResolveRate.Display_Name");
    }

    public Entity createNewRateReport() {
        return ResolveRateReportImpl.constructor();
    }
}
