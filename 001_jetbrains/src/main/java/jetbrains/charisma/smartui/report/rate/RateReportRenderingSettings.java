/*
 * Base rendering settings for rate reports, turning a RateReportBean into a report entity and
 * exporting saved results as CSV. createFrom gets a fresh entity from the subclass's
 * createNewRateReport, fills the shared fields through doCreate, then links the range built from
 * the bean's parameters. updateFrom does the same on an existing entity. isSlow returns true for
 * every report.
 */
package jetbrains.charisma.smartui.report.rate;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;

import java.io.IOException;
import java.io.PrintWriter;

import jetbrains.charisma.export.CSVExport;
import jetbrains.charisma.smartui.report.ReportImpl;
import jetbrains.charisma.smartui.report.YoutrackReportRenderingSettings;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public abstract class RateReportRenderingSettings<T extends Entity> extends YoutrackReportRenderingSettings {

    public RateReportRenderingSettings(String type, String typeDisplayNameLocalizationId) {
        super(type, typeDisplayNameLocalizationId);
    }

    public void export(Entity report, PrintWriter writer) throws IOException {
        // The report's persistent class instance supplies the saved data, which is cast to
        // RateReportData before CSV export writes it to the writer.
        CSVExport.exportRateReport(writer, (RateReportData) ((ReportImpl) DnqUtils.getPersistentClassInstance(report, "Report")).getSavedData(report));
    }

    public Class getMarshaller() {
        return RateReportBean.class;
    }

    public boolean isSlow(Entity report) {
        return true;
    }

    public Entity createFrom(Object obj) {
        RateReportBean bean = (RateReportBean) obj;
        T result = createNewRateReport();
        doCreate(result, bean);

        RateReportParameters parameters = bean.getParameters();
        // A new report has no range yet, so getNew receives null instead of an existing range
        // entity.
        DirectedAssociationSemantics.setToOne(result, "range", parameters.getRange().getNew(null));
        return result;
    }

    public void updateFrom(Entity report, Object obj) {
        RateReportBean bean = (RateReportBean) obj;
        doUpdate(report, bean);
        Entity r = DnqUtils.cast(report, "RateReport");
        RateReportParameters parameters = bean.getParameters();
        // The range already linked to the report is passed to getNew, and the result replaces the
        // "range" link.
        DirectedAssociationSemantics.setToOne(r, "range", parameters.getRange().getNew(AssociationSemantics.getToOne(r, "range")));
    }

    public abstract T createNewRateReport();
}
