/*
 * Records a change of project as the short names of the old and new project, written as XML
 * attributes. Each value comes from the first entity among the event's removed or added links.
 * That entity is cast to Project and its shortName property read, with null passed as the default
 * argument.
 */
package jetbrains.charisma.eventRest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@XmlRootElement(name = "project")
@XmlType(name = "ProjectChange")
public class ProjectChange extends Change {
  @XmlAttribute(name = "oldValue")
  private String oldValue;
  @XmlAttribute(name = "newValue")
  private String newValue;

  /**
   * No-arg constructor for JAXB; values stay null until unmarshalled.
   */
  public ProjectChange() {
  }

  public ProjectChange(jetbrains.charisma.event.Event e) {
    super(e);
    this.oldValue = evalOldValue(e);
    this.newValue = evalNewValue(e);
  }

  public String getOldValue() {
    return this.oldValue;
  }

  public String getNewValue() {
    return this.newValue;
  }

  /**
   * Only the first removed link is read.
   */
  private String evalOldValue(jetbrains.charisma.event.Event e) {
    return (String) PrimitiveAssociationSemantics.get(DnqUtils.cast(QueryOperations.getFirst(e.getRemovedLinks()), "Project"), "shortName", String.class, null);
  }

  private String evalNewValue(jetbrains.charisma.event.Event e) {
    return (String) PrimitiveAssociationSemantics.get(DnqUtils.cast(QueryOperations.getFirst(e.getAddedLinks()), "Project"), "shortName", String.class, null);
  }
}
