/*
 * XML parameters of a rate report, serialized as the parameters element and holding the report's
 * time range. The range is converted to a bean through the persistent class instance DnqUtils
 * returns for the entity in the report's range association. The empty constructor serves JAXB and
 * leaves range null.
 */
package jetbrains.charisma.smartui.report.rate;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.smartui.report.AbstractTimeRangeBean;
import jetbrains.charisma.smartui.report.AbstractTimeRangeImpl;
import jetbrains.charisma.smartui.report.ReportParameters;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@XmlRootElement(name = "parameters")
@XmlType(name = "RateReportParameters")
public class RateReportParameters extends ReportParameters {

    @XmlElement(name = "range")
    private AbstractTimeRangeBean range;

    public RateReportParameters() {
    }

    public RateReportParameters(Entity report) {
        super(report);
        this.range = this.evalRange(report);
    }

    public AbstractTimeRangeBean getRange() {
        return range;
    }

    private AbstractTimeRangeBean evalRange(Entity report) {
        return DnqUtils.<AbstractTimeRangeImpl>getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(report, "range"), "AbstractTimeRange").asBean(AssociationSemantics.<Entity>getToOne(report, "range"));
    }

}
