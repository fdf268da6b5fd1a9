/*
 * Registers the fix-rate report under its entity type and display-name key, and creates new
 * reports through FixRateReportImpl.constructor.
 */
package jetbrains.charisma.smartui.report.rate;

import jetbrains.exodus.entitystore.Entity;

public class FixRateReportRenderingSettings extends RateReportRenderingSettings<Entity> {
    public FixRateReportRenderingSettings() {
        super("FixRateReport", "FixRate.Display_Name");
    }

    @Override
    public Entity createNewRateReport() {
        return FixRateReportImpl.constructor();
    }
}
