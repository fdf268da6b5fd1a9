/*
 * Holds a serializable snapshot of a custom distribution report's settings for JAXB. The entity
 * constructor reads range, series, default group, project groups and projects from the report at
 * once, copying them into plain beans and lists. The no-argument constructor serves unmarshalling;
 * the getters are then read by the rendering settings when the report is created or updated from a
 * bean.
 */
package jetbrains.charisma.smartui.report.customDistribution;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.rest.ProjectShort;
import jetbrains.charisma.smartui.report.AbstractTimeRangeBean;
import jetbrains.charisma.smartui.report.AbstractTimeRangeImpl;
import jetbrains.charisma.smartui.report.ReportParameters;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@XmlRootElement(name = "parameters")
@XmlType(name = "CustomDistributionReportParameters")
public class CustomDistributionReportParameters extends ReportParameters {
  @XmlElement(name = "range")
  private AbstractTimeRangeBean range;
  @XmlElement(name = "serieses")
  private List<SeriesSettingsBean> serieses;
  @XmlElement(name = "defaultGroup")
  private DefaultGroupSettingsBean defaultGroup;
  @XmlElement(name = "projectGroups")
  private ProjectGroupSettingsBean[] projectGroups;
  @XmlElement(name = "projects")
  private List<ProjectShort> projects;

  /**
   * Used during unmarshalling; every field stays null until JAXB fills it.
   */
  public CustomDistributionReportParameters() {
  }

  public CustomDistributionReportParameters(Entity report) {
    super(report);
    this.range = evalRange(report);
    // Copies into a new ArrayList so the field holds a materialized list, not a lazy sequence over
    // the entity.
    this.serieses = ListSequence.fromListWithValues(new ArrayList<SeriesSettingsBean>(), evalSerieses(report));
    this.defaultGroup = evalDefaultGroup(report);
    this.projectGroups = evalProjectGroups(report);
    // Keeps the order from getOrderedProjects, so the project order written here is the one stored
    // again as projectsOrder on import.
    this.projects = ListSequence.fromListWithValues(new ArrayList<ProjectShort>(), evalProjects(report));
  }

  public AbstractTimeRangeBean getRange() {
    return range;
  }

  public List<SeriesSettingsBean> getSerieses() {
    return serieses;
  }

  public DefaultGroupSettingsBean getDefaultGroup() {
    return defaultGroup;
  }

  public ProjectGroupSettingsBean[] getProjectGroups() {
    return projectGroups;
  }

  public List<ProjectShort> getProjects() {
    return projects;
  }

  /**
   * Gives null when the report has no range linked.
   */
  private AbstractTimeRangeBean evalRange(Entity report) {
    Entity range = AssociationSemantics.getToOne(report, "range");
    return (EntityOperations.equals(range, null) ? null : ((AbstractTimeRangeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(report, "range"), "AbstractTimeRange")).asBean(AssociationSemantics.getToOne(report, "range")));
  }

  private List<SeriesSettingsBean> evalSerieses(Entity report) {
    // Sorted ascending by the per-element order value set when each series was added, so series
    // keep the order in which they were created.
    return Sequence.fromIterable(QueryOperations.query(AssociationSemantics.getToMany(report, "serieses"), "CustomDistributionSeriesSettings", new SortByProperty(null, "_int_element_order_CustomDistributionReport_serieses", true))).select(new ISelector<Entity, SeriesSettingsBean>() {
      public SeriesSettingsBean select(Entity it) {
        return new SeriesSettingsBean(it);
      }
    }).toListSequence();
  }

  /**
   * Always builds a bean from whatever the defaultGroup link holds.
   */
  private DefaultGroupSettingsBean evalDefaultGroup(Entity report) {
    return new DefaultGroupSettingsBean(AssociationSemantics.getToOne(report, "defaultGroup"));
  }

  /**
   * Produces an array in the order the project group links are iterated.
   */
  private ProjectGroupSettingsBean[] evalProjectGroups(Entity report) {
    return Sequence.fromIterable(AssociationSemantics.getToMany(report, "projectGroups")).select(new ISelector<Entity, ProjectGroupSettingsBean>() {
      public ProjectGroupSettingsBean select(Entity it) {
        return new ProjectGroupSettingsBean(it);
      }
    }).toGenericArray(ProjectGroupSettingsBean.class);
  }

  private List<ProjectShort> evalProjects(Entity report) {
    return Sequence.fromIterable(((CustomDistributionReportImpl) DnqUtils.getPersistentClassInstance(report, "CustomDistributionReport")).getOrderedProjects(report)).select(new ISelector<Entity, ProjectShort>() {
      public ProjectShort select(Entity it) {
        return new ProjectShort(it);
      }
    }).toListSequence();
  }
}
