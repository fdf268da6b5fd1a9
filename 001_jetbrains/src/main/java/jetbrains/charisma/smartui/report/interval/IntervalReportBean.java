/*
 * JAXB form of an interval report: the common report fields from the superclass, plus a parameters
 * element built from the report entity. XmlSeeAlso makes AverageAgeReportBean known to a JAXB
 * context created for this class, so that subclass can be bound as well.
 */
package jetbrains.charisma.smartui.report.interval;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.smartui.report.ReportBean;
import jetbrains.exodus.entitystore.Entity;

@XmlRootElement(name = "intervalReport")
@XmlType(name = "IntervalReportBean")
@XmlSeeAlso(AverageAgeReportBean.class)
public class IntervalReportBean extends ReportBean {

    @XmlElement(name = "parameters")
    private IntervalReportParameters parameters;

    /**
     * No-argument constructor for JAXB unmarshalling.
     */
    public IntervalReportBean() {
    }

    public IntervalReportBean(Entity report) {
        super(report);
        this.parameters = evalParameters(report);
    }

    @Override
    public IntervalReportParameters getParameters() {
        return this.parameters;
    }

    private IntervalReportParameters evalParameters(Entity report) {
        return new IntervalReportParameters(report);
    }
}
