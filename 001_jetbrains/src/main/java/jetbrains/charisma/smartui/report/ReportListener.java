/*
 * Listens for synchronous report updates and restarts calculation for reports found in
 * CALCULATING.
 */
package jetbrains.charisma.smartui.report;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class ReportListener extends EntityAdapter<Entity> {

    @Override
    public void updatedSync(Entity oldReport, Entity entity) {
        if (((ReportImpl) DnqUtils.getPersistentClassInstance(entity, "Report")).isInState(ReportStateImpl.CALCULATING.get(), entity)) {
            // The flag passed is whether the query or projects changed in this update.
            ReportCalculator.calculate(entity, ((ReportImpl) DnqUtils.getPersistentClassInstance(entity, "Report")).requiresRecalculation(entity));
        }
    }
}
