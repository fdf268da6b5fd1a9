/*
 * Provides the base for interval report settings that create or update a report entity from an
 * IntervalReportBean. createFrom gets a new entity from the subclass's construct, then runs
 * doCreate and doPopulate in that order; updateFrom runs doUpdate and then doPopulate. doPopulate
 * copies the parameters' range and windowSize onto the entity, and export always throws
 * UnsupportedOperationException.
 */
package jetbrains.charisma.smartui.report.interval;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.io.IOException;
import java.io.PrintWriter;

import jetbrains.charisma.smartui.report.YoutrackReportRenderingSettings;
import jetbrains.exodus.entitystore.Entity;

public abstract class IntervalReportRenderingSettings<T extends Entity> extends YoutrackReportRenderingSettings {

    public IntervalReportRenderingSettings(String type, String typeDisplayNameLocalizationId) {
        super(type, typeDisplayNameLocalizationId);
    }

    public Class getMarshaller() {
        return IntervalReportBean.class;
    }

    public Entity createFrom(final Object obj) {
        final IntervalReportBean jaxb = (IntervalReportBean) obj;
        final T report = construct();
        doCreate(report, jaxb);
        doPopulate(report, jaxb);
        return report;
    }

    public void updateFrom(final Entity report, final Object obj) {
        final IntervalReportBean jaxb = (IntervalReportBean) obj;
        doUpdate(report, jaxb);
        doPopulate((T) report, jaxb);
    }

    protected abstract T construct();

    protected void doPopulate(final T report, final IntervalReportBean jaxb) {
        // The bean's getNew receives the currently linked range entity, and whatever it returns
        // becomes the new range link.
        DirectedAssociationSemantics.setToOne(report, "range",
                jaxb.getParameters().getRange().getNew((Entity) AssociationSemantics.getToOne(report,
                "range")));
        // Stored as an Integer property, the same type that evalWindowSize in
        // IntervalReportParameters reads back.
        PrimitiveAssociationSemantics.set(report, "windowSize", jaxb.getParameters().getWindowSize(), Integer.class);
    }

    public void export(final Entity report, final PrintWriter writer) throws IOException {
        throw new UnsupportedOperationException();
    }
}
