/*
 * Wraps an IntervalReportData series for XML output. The report entity goes to ReportDataBean, and
 * each tuple from asTupleSequence becomes one IntervalReportGroupBean, written as a repeated
 * groups element under the intervalReport root, in series order.
 */
package jetbrains.charisma.smartui.report.interval;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.smartui.report.ReportDataBean;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;

@XmlRootElement(name = "intervalReport")
@XmlType(name = "IntervalReportDataBean")
public class IntervalReportDataBean extends ReportDataBean {

    /**
     * One entry per series point, in the order of IntervalReportData's arrays.
     */
    @XmlElement(name = "groups")
    private List<IntervalReportGroupBean> groups;

    /**
     * JAXB uses this no-argument constructor; groups stays null here.
     */
    public IntervalReportDataBean() {
    }

    public IntervalReportDataBean(final IntervalReportData data, final Entity report) {
        super(report);
        // Copies the evaluated groups into a new ArrayList.
        groups = ListSequence.fromListWithValues(new ArrayList<IntervalReportGroupBean>(), evalGroups(data, report));
    }

    public List<IntervalReportGroupBean> getGroups() {
        return groups;
    }

    /**
     * Maps tuple positions 0 to 7 one-for-one onto the group bean's constructor arguments, so a
     * series of n points gives n groups.
     */
    private List<IntervalReportGroupBean> evalGroups(final IntervalReportData data, final Entity report) {
        return ListSequence.fromListWithValues(new ArrayList<IntervalReportGroupBean>(),     
        		Sequence.fromIterable(data.asTupleSequence()).select(new ISelector<Tuples._8<Long, Long, Long, Long, Long, Long, Integer, Integer>, IntervalReportGroupBean>() {
          
            public IntervalReportGroupBean select(Tuples._8<Long, Long, Long, Long, Long, Long, Integer, Integer> it) {
                return new IntervalReportGroupBean(it._0(), it._1(), it._2(), it._3(), it._4(), it._5(), it._6(), it._7());
            }
        }));
    }
}
