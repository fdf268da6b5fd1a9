/*
 * JAXB view of a rate report, serialized as the rateReport element with its parameters nested
 * inside. The entity constructor copies the parameters from the report when the bean is built. The
 * empty constructor serves JAXB unmarshalling and leaves parameters null.
 */
package jetbrains.charisma.smartui.report.rate;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.smartui.report.ReportBean;
import jetbrains.exodus.entitystore.Entity;

@XmlRootElement(name = "rateReport")
@XmlType(name = "RateReportBean")
public class RateReportBean extends ReportBean {

    @XmlElement(name = "parameters")
    private RateReportParameters parameters;

    public RateReportBean() {
    }

    public RateReportBean(Entity report) {
        super(report);
        this.parameters = this.evalParameters(report);
    }

    @Override
    public RateReportParameters getParameters() {
        return parameters;
    }

    private RateReportParameters evalParameters(Entity report) {
        return new RateReportParameters(report);
    }

}
