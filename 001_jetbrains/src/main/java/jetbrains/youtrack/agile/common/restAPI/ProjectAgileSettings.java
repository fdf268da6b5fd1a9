/*
 * Takes a snapshot of one agile board entity as a JAXB object for the REST API. The entity
 * constructor fills each field once through its own eval helper, and the getters only return what
 * was stored. Links that may be absent (time field, color coding, swimlane settings, backlog)
 * become null fields. Color coding and swimlanes map to a subtype chosen from the kind of the
 * stored entity.
 */
package jetbrains.youtrack.agile.common.restAPI;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.rest.SavedSearch;
import jetbrains.charisma.smartadmin.rest.CustomFieldPrototypeRef;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.persistence.CardColorCodingImpl;
import jetbrains.youtrack.agile.common.persistence.IssueBasedSwimlaneSettingsImpl;

/**
 * Serialized as the agileSettings element; sprints appear as sprint elements nested inside a
 * sprints wrapper element.
 */
@XmlRootElement(name = "agileSettings")
@XmlType(name = "ProjectAgileSettings")
public class ProjectAgileSettings {

  @XmlElement(name = "columnSettings")
  private ColumnSettings columnSettings;
  @XmlElement(name = "versionField")
  private CustomFieldPrototypeRef versionField;
  @XmlElement(name = "timeField")
  private CustomFieldPrototypeRef timeField;
  @XmlElement(name = "projectsColors")
  private String projectsColors;
  @XmlElement(name = "colorConfig")
  private AgileColorCoding colorConfig;
  @XmlElement(name = "swimlaneSettings")
  private SwimlaneSettings swimlaneSettings;
  @XmlElement(name = "backlog")
  private SavedSearch backlog;
  @XmlElement(name = "sprint")
  @XmlElementWrapper(name = "sprints")
  private List<SprintRef> sprint;

  /**
   * No-argument constructor needed by JAXB when it creates an instance while reading XML; all
   * fields stay null.
   */
  public ProjectAgileSettings() {
  }

  public ProjectAgileSettings(Entity agile) {
    this.columnSettings = evalColumnSettings(agile);
    this.versionField = evalVersionField(agile);
    this.timeField = evalTimeField(agile);
    this.projectsColors = evalProjectsColors(agile);
    this.colorConfig = evalColorConfig(agile);
    this.swimlaneSettings = evalSwimlaneSettings(agile);
    this.backlog = evalBacklog(agile);
    // Copies the selected SprintRef sequence into a new ArrayList, so the sprint entities are read
    // here and JAXB gets a concrete list; with no sprints the list is empty rather than null.
    this.sprint = ListSequence.fromListWithValues(new ArrayList<SprintRef>(), evalSprint(agile));
  }


  public ColumnSettings getColumnSettings() {
    return columnSettings;
  }

  public CustomFieldPrototypeRef getVersionField() {
    return versionField;
  }

  public CustomFieldPrototypeRef getTimeField() {
    return timeField;
  }

  public String getProjectsColors() {
    return projectsColors;
  }

  public AgileColorCoding getColorConfig() {
    return colorConfig;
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

  private CustomFieldPrototypeRef evalVersionField(Entity agile) {
    // Wraps the versionPrototype association directly, with no null check, unlike the time field
    // below.
    return new CustomFieldPrototypeRef(AssociationSemantics.<Entity>getToOne(agile, "versionPrototype"));
  }

  private CustomFieldPrototypeRef evalTimeField(Entity agile) {
    // Returns null when the agile has no timePrototype, so the timeField element is left out of
    // the output; otherwise the association is read a second time to build the reference.
    return EntityOperations.equals(AssociationSemantics.<Entity>getToOne(agile, "timePrototype"), null) ? null : new CustomFieldPrototypeRef(AssociationSemantics.<Entity>getToOne(agile, "timePrototype"));
  }

  private String evalProjectsColors(Entity agile) {
    // the stored property name is spelled "projectsColorCofing"
    return PrimitiveAssociationSemantics.get(agile, "projectsColorCofing", String.class, null);
  }

  private AgileColorCoding evalColorConfig(Entity agile) {
    // Stays null when no colorCoding is linked. Otherwise the CardColorCoding persistent class
    // picks the subtype: project-based coding gives ProjectBasedColorCoding and anything else
    // gives FieldBasedColorCoding. Both are built from the agile entity itself, not from the
    // coding entity.
    AgileColorCoding colorCoding = null;
    if (!(EntityOperations.equals(AssociationSemantics.<Entity>getToOne(agile, "colorCoding"), null))) {
      if (((CardColorCodingImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(agile, "colorCoding"), "CardColorCoding")).isProjectBased(AssociationSemantics.<Entity>getToOne(agile, "colorCoding"))) {
        colorCoding = new ProjectBasedColorCoding(agile);
      } else {
        colorCoding = new FieldBasedColorCoding(agile);
      }
    }

    return colorCoding;
  }

  private SwimlaneSettings evalSwimlaneSettings(Entity agile) {
    Entity swimlaneSettings = AssociationSemantics.<Entity>getToOne(agile, "swimlaneSettings");
    // Null unless the linked settings entity is one of the two known kinds; a settings entity of
    // any other kind also yields null.
    SwimlaneSettings result = null;
    if (!(EntityOperations.equals(swimlaneSettings, null))) {
      Entity settings;
      if (DnqUtils._instanceOf(swimlaneSettings, "IssueBasedSwimlaneSettings")) {
        settings = DnqUtils.<Entity>cast(swimlaneSettings, "IssueBasedSwimlaneSettings");
        // Issue-based values come from the persistent class's getValues, while the attribute-based
        // branch passes the raw values association.
        result = new IssueBasedSwimlaneSettings(AssociationSemantics.<Entity>getToOne(settings, "field"), ((IssueBasedSwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(settings, "IssueBasedSwimlaneSettings")).getValues(settings));
      } else if (DnqUtils._instanceOf(swimlaneSettings, "AttributeBasedSwimlaneSettings")) {
        settings = DnqUtils.<Entity>cast(swimlaneSettings, "AttributeBasedSwimlaneSettings");
        result = new AttributeBasedSwimlaneSettings(AssociationSemantics.<Entity>getToOne(settings, "field"), AssociationSemantics.getToMany(settings, "values"));
      }
    }
    return result;
  }

  private SavedSearch evalBacklog(Entity agile) {
    // Null when no backlog search is attached; otherwise the SavedSearch is built from that
    // entity.
    return EntityOperations.equals(AssociationSemantics.<Entity>getToOne(agile, "backlog"), null) ? null : new SavedSearch(AssociationSemantics.<Entity>getToOne(agile, "backlog"));
  }

  private Iterable<SprintRef> evalSprint(final Entity agile) {
    // Sprints are queried as Sprint entities and sorted by the stored element order of the agile's
    // sprints association, so the output keeps that order; each one is then mapped to a SprintRef.
    return Sequence.fromIterable(QueryOperations.query(AssociationSemantics.<Entity>getToMany(agile, "sprints"), "Sprint", new SortByProperty(null, "_int_element_order_Agile_sprints", true))).select(new ISelector<Entity, SprintRef>() {
      public SprintRef select(Entity it) {
        return new SprintRef(it);
      }
    });
  }
}
