/*
 * Rendering settings for the "VerifyRateReport" type, creating reports through
 * VerifyRateReportImpl and listing a user's reports, optionally only the pinned ones.
 */
package jetbrains.charisma.smartui.report.rate;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.smartui.report.ReportPinImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class VerifyRateReportRenderingSettings extends RateReportRenderingSettings<Entity> {

    public VerifyRateReportRenderingSettings() {
        super("VerifyRateReport", "VerifyRate.Display_Name");
    }

    public Entity createNewRateReport() {
        return VerifyRateReportImpl.constructor();
    }

    public Iterable<Entity> getReports(Entity user, boolean pinned) {
        // A null user falls back to the current resident user.
        if (EntityOperations.equals(user, null)) {
            user = CurrentUserResidence.getResident();
        }
        // Final copy so the anonymous filter can capture the owner.
        final Entity owner = user;
        // Lists VerifyRateReport entities whose owner link equals that user, only the ones the
        // user keeps pinned when pinned is asked for.
        return Sequence.fromIterable(QueryOperations.query(null, "VerifyRateReport", new LinkEqual("owner", user))).where(new IWhereFilter<Entity>() {
            public boolean accept(Entity it) {
                // When pinned is false, every owned report passes the filter.
                return !(pinned) || ReportPinImpl.isPinned(owner, it);
            }
        });
    }
}
