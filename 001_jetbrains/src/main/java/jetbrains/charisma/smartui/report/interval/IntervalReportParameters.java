/*
 * Holds the parameters of an interval report, read from the report entity when the object is
 * built. These are the time range linked under "range", turned into a bean, and the integer
 * windowSize property. JAXB writes both as elements under the parameters root, and XmlSeeAlso lets
 * it bind the AverageAgeReportParameters subclass as well.
 */
package jetbrains.charisma.smartui.report.interval;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.smartui.report.AbstractTimeRangeBean;
import jetbrains.charisma.smartui.report.AbstractTimeRangeImpl;
import jetbrains.charisma.smartui.report.ReportParameters;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@XmlRootElement(name = "parameters")
@XmlType(name = "IntervalReportParameters")
@XmlSeeAlso({AverageAgeReportParameters.class})
public class IntervalReportParameters extends ReportParameters {

    @XmlElement(name = "range")
    private AbstractTimeRangeBean range;

    // When passed to LifetimeDataBuilder.build, this counts days, and a value of 0 there means 30.
    @XmlElement(name = "windowSize")
    private int windowSize;

    public IntervalReportParameters() {
    }

    public IntervalReportParameters(final Entity report) {
        super(report);
        range = evalRange(report);
        windowSize = evalWindowSize(report);
    }

    public AbstractTimeRangeBean getRange() {
        return range;
    }

    public int getWindowSize() {
        return windowSize;
    }

    private AbstractTimeRangeBean evalRange(final Entity report) {
        // Looks up the persistent class instance for the linked range entity as an
        // AbstractTimeRange, then asks that instance to build the bean for the same entity.
        return ((AbstractTimeRangeImpl) DnqUtils.getPersistentClassInstance(
                AssociationSemantics.getToOne(report, "range"), "AbstractTimeRange")).asBean(
                (Entity) AssociationSemantics.getToOne(report, "range"));
    }

    private int evalWindowSize(final Entity report) {
        return ((Integer) PrimitiveAssociationSemantics.get(report, "windowSize", Integer.class, null));
    }
}
