/*
 * Converts a flat distribution report between its XML bean form and its stored entity, and writes
 * its saved data as CSV. createFrom builds a new entity and updateFrom changes an existing one.
 * Both then fill the same parameters: the whole set (x-axis field, x sort order, presentation), or
 * only the presentation when ignoreAxis returns true. The axis field is resolved among the filter
 * fields accessible to the current user, so resolution depends on which fields that user can
 * access.
 */
package jetbrains.charisma.smartui.report.flatDistribution;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.io.IOException;
import java.io.PrintWriter;

import jetbrains.charisma.export.CSVExport;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.matrixReport.Column;
import jetbrains.charisma.smartui.matrixReport.DistributionReportUtils;
import jetbrains.charisma.smartui.report.AbstractReportAxisImpl;
import jetbrains.charisma.smartui.report.ReportImpl;
import jetbrains.charisma.smartui.report.YoutrackReportRenderingSettings;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class FlatDistributionReportRenderingSettings extends YoutrackReportRenderingSettings {

    public FlatDistributionReportRenderingSettings() {
        super("flatDistribution", "FlatDistributionReport.Display_Name");
    }

    /**
     * Lets a subclass reuse this population and export logic under its own type key and
     * display-name localization id.
     */
    protected FlatDistributionReportRenderingSettings(String type, String typeDisplayNameLocalizationId) {
        super(type, typeDisplayNameLocalizationId);
    }

    @Override
    public Class getMarshaller() {
        // The bean class that createFrom and updateFrom cast their argument to; an object of
        // another type there fails with ClassCastException.
        return FlatDistributionReportBean.class;
    }

    @Override
    public Entity createFrom(Object obj) {
        final FlatDistributionReportBean jaxb = (FlatDistributionReportBean) obj;
        // construct() is overridable, so a subclass can produce its own entity type; doCreate runs
        // on that entity before the report-specific parameters are set.
        final Entity result = construct();
        doCreate(result, jaxb);

        final Iterable<BaseField> accessibleFilterFields = BaseField.getAccessibleFilterFields(jetbrains.charisma.main.CurrentUserResidence.getResident());
        if (ignoreAxis()) {
            this.doPopulatePresentation(result, jaxb);
        } else {
            this.doPopulate(result, accessibleFilterFields, jaxb);
        }
        return result;
    }

    /**
     * Resolves the axis field from the bean's x-axis presentation string and stores it on the
     * entity linked as xReportAxis. Then sets the xSortOrder link from the sort order name, and
     * sets the presentation last.
     */
    private void doPopulate(Entity result, Iterable<BaseField> accessibleFilterFields, FlatDistributionReportBean jaxb) {
        final AbstractReportAxisImpl xAxis = (AbstractReportAxisImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(result, "xReportAxis"), "AbstractReportAxis");
        xAxis.setField(DistributionReportUtils.accessibleFieldFromString(accessibleFilterFields, jaxb.getParameters().getXaxis().getPresentation()), AssociationSemantics.getToOne(result, "xReportAxis"));
        DirectedAssociationSemantics.setToOne(result, "xSortOrder", sortOrderFromString(jaxb.getParameters().getXsortOrder()));
        this.doPopulatePresentation(result, jaxb);
    }

    private void doPopulatePresentation(Entity result, FlatDistributionReportBean jaxb) {
        // Stores the presentation as its integer id, not its name: the bean's string is mapped
        // through valueOf to a constant, and that constant's id goes into the presentation
        // property.
        PrimitiveAssociationSemantics.set(result, "presentation", Integer.valueOf(FlatDistributionReportPresentation.valueOf(jaxb.getParameters().getPresentation()).id), Integer.class);
    }

    protected Entity construct() {
        return FlatDistributionReportImpl.constructor();
    }

    public void updateFrom(Entity report, Object obj) {
        final FlatDistributionReportBean jaxb = (FlatDistributionReportBean) obj;
        this.doUpdate(report, jaxb);

        // Cast to the FlatDistributionReport type, then populated by the same steps createFrom
        // uses after construct.
        Entity r = DnqUtils.cast(report, "FlatDistributionReport");
        final Iterable<BaseField> accessibleFilterFields = BaseField.getAccessibleFilterFields(jetbrains.charisma.main.CurrentUserResidence.getResident());
        if (this.ignoreAxis()) {
            this.doPopulatePresentation(r, jaxb);
        } else {
            this.doPopulate(r, accessibleFilterFields, jaxb);
        }
    }

    /**
     * Finds the IssueReportSortOrder entity whose enum constant name equals val, taking the first
     * match of the query.
     */
    private Entity sortOrderFromString(String val) {
        return QueryOperations.getFirst(QueryOperations.query(null, "IssueReportSortOrder", new PropertyEqual("__ENUM_CONST_NAME__", val)));
    }

    /**
     * A subclass returning true skips the x-axis and sort order, so only the presentation is read
     * from the bean.
     */
    protected boolean ignoreAxis() {
        return false;
    }

    public void export(Entity report, PrintWriter writer) throws IOException {
        // Uses the data saved for the report rather than recalculating it; that data must be a
        // FlatDistributionData.
        FlatDistributionData data = (FlatDistributionData) ((ReportImpl) DnqUtils.getPersistentClassInstance(report, "Report")).getSavedData(report);
        Entity r = DnqUtils.cast(report, "FlatDistributionReport");
        // Two-column header: the presentation of the x-axis field, then Count.
        Iterable<String> header = Sequence.fromArray(new String[]{((AbstractReportAxisImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(r, "xReportAxis"), "AbstractReportAxis")).getField(AssociationSemantics.getToOne(r, "xReportAxis")).getPresentation(), "Count"});
        // One CSV row per x column, holding its display name and its size: a column named Open
        // with 12 issues gives Open,12.
        CSVExport.export(writer, Sequence.fromIterable(data.getXColumns()).select(new ISelector<Column, Object[]>() {
            public Object[] select(Column it) {
                return new Object[]{it.getDisplayName(), it.getSize()};
            }
        }), header);
    }

    public boolean isSlow(Entity report) {
        return false;
    }

}
