/*
 * JAXB form of an average-age report. It carries the common interval report fields built by the
 * superclass, plus its own parameters element holding the custom field prototype and states read
 * from the report entity.
 */
package jetbrains.charisma.smartui.report.interval;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.entitystore.Entity;

@XmlRootElement(name = "averageAgeReport")
@XmlType(name = "AverageAgeReportBean")
public class AverageAgeReportBean extends IntervalReportBean {

    @XmlElement(name = "parameters")
    private AverageAgeReportParameters parameters;

    /**
     * No-argument constructor for JAXB unmarshalling.
     */
    public AverageAgeReportBean() {
    }

    public AverageAgeReportBean(Entity report) {
        super(report);
        this.parameters = evalParameters(report);
    }

    @Override
    public AverageAgeReportParameters getParameters() {
        return this.parameters;
    }

    private AverageAgeReportParameters evalParameters(Entity report) {
        return new AverageAgeReportParameters(report);
    }
}
