/*
 * Builds an XML-bound snapshot of an agile board's settings for REST output. The entity
 * constructor fills every field once, through one eval method per field, and the getters only
 * return those stored values. The time, color, swimlane and backlog settings become null when
 * their association is unset, while column settings and the version field are always built.
 * Sprints are listed in the order stored on the board's sprints link.
 */
package jetbrains.youtrack.agile.common.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.rest.SavedSearch;
import jetbrains.charisma.smartadmin.rest.ProjectCustomFieldRef;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.exodus.query.SortByProperty;

@XmlRootElement(name = "agileSettings")
@XmlType(name = "ProjectAgileSettings")
public class ProjectAgileSettings {
  @XmlElement(name = "columnSettings")
  private ColumnSettings columnSettings;
  @XmlElement(name = "versionField")
  private ProjectCustomFieldRef versionField;
  @XmlElement(name = "timeField")
  private ProjectCustomFieldRef timeField;
  @XmlElement(name = "colorField")
  private ProjectCustomFieldRef colorField;
  @XmlElement(name = "swimlaneSettings")
  private SwimlaneSettings swimlaneSettings;
  @XmlElement(name = "backlog")
  private SavedSearch backlog;
  /**
   * Sprints are serialized wrapped: one sprints element that holds a sprint element for each
   * entry.
   */
  @XmlElementWrapper(name = "sprints")
  @XmlElement(name = "sprint")
  private List<SprintRef> sprint;

  /**
   * Leaves every field null, for callers such as JAXB that create an instance without a board.
   */
  public ProjectAgileSettings() {
  }

  public ProjectAgileSettings(Entity agile) {
    columnSettings = evalColumnSettings(agile);
    versionField = evalVersionField(agile);
    timeField = evalTimeField(agile);
    colorField = evalColorField(agile);
    swimlaneSettings = evalSwimlaneSettings(agile);
    backlog = evalBacklog(agile);
    // The mapped sprint sequence is copied into a new ArrayList, so the field holds a concrete
    // list rather than the query sequence.
    sprint = ListSequence.fromListWithValues(new ArrayList<SprintRef>(), evalSprint(agile));
  }

  public ColumnSettings getColumnSettings() {
    return columnSettings;
  }

  public ProjectCustomFieldRef getVersionField() {
    return versionField;
  }

  public ProjectCustomFieldRef getTimeField() {
    return timeField;
  }

  public ProjectCustomFieldRef getColorField() {
    return colorField;
  }

  public SwimlaneSettings getSwimlaneSettings() {
    return swimlaneSettings;
  }

  public SavedSearch getBacklog() {
    return backlog;
  }

  public List<SprintRef> getSprint() {
    return sprint;
  }

  private ColumnSettings evalColumnSettings(Entity agile) {
    return new ColumnSettings(agile);
  }

  private ProjectCustomFieldRef evalVersionField(Entity agile) {
    // Unlike the other reference fields, this has no null check, so the versionField association
    // is wrapped even when it is unset.
    return new ProjectCustomFieldRef(AssociationSemantics.getToOne(agile, "versionField"));
  }

  private ProjectCustomFieldRef evalTimeField(Entity agile) {
    return (EntityOperations.equals(AssociationSemantics.getToOne(agile, "timeField"), null) ? null : new ProjectCustomFieldRef(AssociationSemantics.getToOne(agile, "timeField")));
  }

  private ProjectCustomFieldRef evalColorField(Entity agile) {
    return (EntityOperations.equals(AssociationSemantics.getToOne(agile, "colorField"), null) ? null : new ProjectCustomFieldRef(AssociationSemantics.getToOne(agile, "colorField")));
  }

  private SwimlaneSettings evalSwimlaneSettings(Entity agile) {
    // Swimlane settings exist only when a swimlane type field is set; the chosen values for it
    // come from the to-many swimlaneTypeValue association.
    return (EntityOperations.equals(AssociationSemantics.getToOne(agile, "swimlaneTypeField"), null) ? null : new SwimlaneSettings(AssociationSemantics.getToOne(agile, "swimlaneTypeField"), AssociationSemantics.getToMany(agile, "swimlaneTypeValue")));
  }

  private SavedSearch evalBacklog(Entity agile) {
    return (EntityOperations.equals(AssociationSemantics.getToOne(agile, "backlog"), null) ? null : new SavedSearch(AssociationSemantics.getToOne(agile, "backlog")));
  }

  private Iterable<SprintRef> evalSprint(Entity agile) {
    // Sprints are sorted ascending by the per-link order property of the Agile sprints
    // association, so they keep the order in which they are arranged on the board, and each one is
    // wrapped as a SprintRef.
    return Sequence.fromIterable(QueryOperations.query(AssociationSemantics.getToMany(agile, "sprints"), "Sprint", new SortByProperty(null, "_int_element_order_Agile_sprints", true))).select(new ISelector<Entity, SprintRef>() {
      @Override
      public SprintRef select(Entity it) {
        return new SprintRef(it);
      }
    });
  }
}
