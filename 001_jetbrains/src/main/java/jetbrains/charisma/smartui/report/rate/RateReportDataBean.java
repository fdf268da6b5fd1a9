/*
 * JAXB form of computed rate data, serialized as the rate element. The data constructor turns each
 * (timestamp, positive, negative) tuple from RateReportData.asTupleSequence into a
 * RateReportGroupBean, keeping the same day order. It also copies the period bounds into a
 * FixedTimeRangeBean. The report entity reaches only the superclass; neither eval method reads it.
 */
package jetbrains.charisma.smartui.report.rate;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.smartui.report.FixedTimeRangeBean;
import jetbrains.charisma.smartui.report.ReportDataBean;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;

@XmlRootElement(name = "rate")
@XmlType(name = "RateReportDataBean")
public class RateReportDataBean extends ReportDataBean {

    @XmlElement(name = "groups")
    private List<RateReportGroupBean> groups;

    @XmlElement(name = "range")
    private FixedTimeRangeBean range;

    public RateReportDataBean() {
    }

    public RateReportDataBean(RateReportData data, Entity report) {
        super(report);
        // evalGroups already returns a new ArrayList; this wrapping copies its elements again into
        // the list the field keeps.
        this.groups = ListSequence.fromListWithValues(new ArrayList<RateReportGroupBean>(), this.evalGroups(data, report));
        this.range = this.evalRange(data, report);
    }

    public List<RateReportGroupBean> getGroups() {
        return groups;
    }

    public FixedTimeRangeBean getRange() {
        return range;
    }

    private List<RateReportGroupBean> evalGroups(RateReportData data, Entity report) {
        return ListSequence.fromListWithValues(new ArrayList<RateReportGroupBean>(), Sequence.fromIterable(data.asTupleSequence()).<RateReportGroupBean>select(new ISelector<Tuples._3<Long, Integer, Integer>, RateReportGroupBean>() {
            public RateReportGroupBean select(Tuples._3<Long, Integer, Integer> it) {
                return new RateReportGroupBean(it._0(), it._1(), it._2());
            }
        }));
    }

    /**
     * The range reflects the period actually computed, because it is taken from the data rather
     * than from the report's stored range setting.
     */
    private FixedTimeRangeBean evalRange(RateReportData data, Entity report) {
        return new FixedTimeRangeBean(data.getFrom(), data.getTo());
    }

}
