/*
 * Sets up the resolution time report type, whose construct makes new entities through
 * ResolutionTimeReportImpl.constructor.
 */
package jetbrains.charisma.smartui.report.interval;

import jetbrains.exodus.entitystore.Entity;

public class ResolutionTimeReportRenderingSettings extends IntervalReportRenderingSettings<Entity> {
    public ResolutionTimeReportRenderingSettings() {
        super("ResolutionTimeReport", "ResolutionTime.Display_Name");
    }

    @Override
    public Entity construct() {
        return ResolutionTimeReportImpl.constructor();
    }
}
