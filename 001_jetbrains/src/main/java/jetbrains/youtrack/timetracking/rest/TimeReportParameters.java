/*
 * Describes a time report's settings as a "parameters" XML element. On top of what
 * ReportParameters takes from the report entity, it adds the report's time range as a bean, the
 * chosen grouping's display name and id, and two availability flags. The constructor fills
 * everything once from the report entity and the Grouping, and the getters only return the stored
 * values. Persistent entities are reached through DnqUtils.getPersistentClassInstance, and the
 * result is cast to the matching Impl class so its methods can be called for that entity.
 */
package jetbrains.youtrack.timetracking.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.smartui.report.AbstractTimeRangeBean;
import jetbrains.charisma.smartui.report.AbstractTimeRangeImpl;
import jetbrains.charisma.smartui.report.ReportParameters;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.timetracking.persistence.GroupByTypesImpl;
import jetbrains.youtrack.timetracking.persistence.Grouping;
import jetbrains.youtrack.timetracking.persistence.TimeReportImpl;

@XmlRootElement(name = "parameters")
@XmlType(name = "TimeReportParameters")
public class TimeReportParameters extends ReportParameters {

  @XmlElement(name = "range")
  private AbstractTimeRangeBean range;
  @XmlElement(name = "groupBy")
  private String groupBy;
  @XmlElement(name = "groupById")
  private String groupById;
  @XmlElement(name = "perUserAvailable")
  private boolean perUserAvailable;
  @XmlElement(name = "showTypesAvailable")
  private boolean showTypesAvailable;

  public TimeReportParameters() {
  }

  public TimeReportParameters(final Entity report, final Grouping grouping) {
    // Java requires super(report) to run first, so the base-class parameters are set before this
    // class computes its own.
    super(report);
    range = evalRange(report, grouping);
    groupBy = evalGroupBy(report, grouping);
    groupById = evalGroupById(report, grouping);
    perUserAvailable = evalPerUserAvailable(report, grouping);
    showTypesAvailable = evalShowTypesAvailable(report, grouping);
  }

  private AbstractTimeRangeBean evalRange(final Entity report, final Grouping grouping) {
    // Reads the report's "range" link twice. The first read finds the AbstractTimeRange
    // implementation, and the second is passed to asBean, which builds the bean from that same
    // entity.
    return ((AbstractTimeRangeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(report, "range"), "AbstractTimeRange")).asBean(AssociationSemantics.getToOne(report, "range"));
  }

  private String evalGroupBy(final Entity report, final Grouping grouping) {
    return grouping.getDisplayName();
  }

  private String evalGroupById(final Entity report, final Grouping grouping) {
    return grouping.getId();
  }

  private boolean evalPerUserAvailable(final Entity report, final Grouping grouping) {
    // TimeReportImpl decides, for this report entity, whether the per-user view can be offered.
    return ((TimeReportImpl) DnqUtils.getPersistentClassInstance(report, "TimeReport")).perUserAvailable(report);
  }

  private boolean evalShowTypesAvailable(final Entity report, final Grouping grouping) {
    // True unless the grouping's id equals the id of the WORK_TYPE grouping. When the report
    // already groups by work type, showing types is reported as unavailable. For example, a
    // grouping whose id matches WORK_TYPE's id gives false, and any other id gives true.
    return !((GroupByTypesImpl) DnqUtils.getPersistentClassInstance(GroupByTypesImpl.WORK_TYPE.get(), "GroupByTypes")).getId(GroupByTypesImpl.WORK_TYPE.get()).equals(grouping.getId());
  }

  public AbstractTimeRangeBean getRange() {
    return range;
  }

  public String getGroupBy() {
    return groupBy;
  }

  public String getGroupById() {
    return groupById;
  }

  public boolean getPerUserAvailable() {
    return perUserAvailable;
  }

  public boolean getShowTypesAvailable() {
    return showTypesAvailable;
  }

}
