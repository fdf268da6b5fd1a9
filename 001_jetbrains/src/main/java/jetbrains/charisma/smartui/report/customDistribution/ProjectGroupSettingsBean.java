/*
 * Turns a project-group settings entity into an XML "settings" element that carries the project's
 * short name, a presentation string and one nested QuerySettingsBean for each linked query entity.
 * The entity constructor reads every value at once through the eval helpers, so after construction
 * the bean holds plain values and no entity. The no-argument constructor is for JAXB unmarshalling
 * and leaves every field null.
 */
package jetbrains.charisma.smartui.report.customDistribution;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;

@XmlRootElement(
  name = "settings"
)
@XmlType(
  name = "ProjectGroupSettingsBean"
)
public class ProjectGroupSettingsBean {
  @XmlElement(
    name = "shortName"
  )
  private String shortName;
  @XmlElement(
    name = "presentation"
  )
  private String presentation;
  @XmlElement(
    name = "queries"
  )
  private List<QuerySettingsBean> queries;

  public ProjectGroupSettingsBean() {
  }

  public ProjectGroupSettingsBean(Entity settings) {
    shortName = evalShortName(settings);
    presentation = evalPresentation(settings);
    // Copies the beans produced by evalQueries into a new ArrayList, so the field holds a concrete
    // List and not the selector-backed sequence.
    queries = ListSequence.fromListWithValues(new ArrayList<QuerySettingsBean>(), evalQueries(settings));
  }

  public String getShortName() {
    return shortName;
  }

  public String getPresentation() {
    return presentation;
  }

  public List<QuerySettingsBean> getQueries() {
    return queries;
  }

  private String evalShortName(final Entity settings) {
    // The short name comes from the entity linked as "project", not from the settings entity
    // itself.
    return (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(settings, "project"), "shortName", String.class, null);
  }

  private String evalPresentation(final Entity settings) {
    return (String) PrimitiveAssociationSemantics.get(settings, "presentation", String.class, null);
  }

  private Iterable<QuerySettingsBean> evalQueries(final Entity settings) {
    // Builds one QuerySettingsBean per entity in the "queries" association, in the order the
    // association yields them.
    return Sequence.fromIterable(((Iterable<Entity>) AssociationSemantics.getToMany(settings, "queries"))).select(new ISelector<Entity, QuerySettingsBean>() {
      public QuerySettingsBean select(Entity it) {
        return new QuerySettingsBean(it);
      }
    });
  }
}
