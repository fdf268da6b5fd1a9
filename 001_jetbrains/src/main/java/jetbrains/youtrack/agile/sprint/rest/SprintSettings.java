/*
 * Exposes a sprint entity as a JAXB "sprintSettings" element. The name, start, finish and archive
 * flag are read from the entity, and every field is computed once by its eval method in the entity
 * constructor.
 */
package jetbrains.youtrack.agile.sprint.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.sprint.persistent.SprintImpl;

@XmlRootElement(name = "sprintSettings")
@XmlType(name = "SprintSettings")
public class SprintSettings {

  /**
   * Filled from the sprint's "versionName" property, not from a property called name.
   */
  @XmlElement(name = "name")
  private String name;

  /**
   * Start and finish are boxed Longs so they can hold null, and JAXB omits a null element.
   */
  @XmlElement(name = "start")
  private Long start;

  @XmlElement(name = "finish")
  private Long finish;

  /**
   * A primitive boolean, so it is always written, as false when the sprint is not archived.
   */
  @XmlElement(name = "archive")
  private boolean archive;

  @XmlElement(name = "moveUnresolvedIssuesToNewSprint")
  private boolean moveUnresolvedIssuesToNewSprint;

  @XmlElement(name = "sourceSprintName")
  private String sourceSprintName;

  public SprintSettings() {
    // reflection
  }

  public SprintSettings(Entity sprint) {
    this.name = evalName(sprint);
    this.start = evalStart(sprint);
    this.finish = evalFinish(sprint);
    this.archive = evalArchive(sprint);
    this.moveUnresolvedIssuesToNewSprint = evalMoveUnresolvedIssuesToNewSprint(sprint);
    this.sourceSprintName = evalSourceSprintName(sprint);
  }

  public String getName() {
    return this.name;
  }

  public Long getStart() {
    return this.start;
  }

  public Long getFinish() {
    return this.finish;
  }

  public boolean getArchive() {
    return this.archive;
  }

  public boolean getMoveUnresolvedIssuesToNewSprint() {
    return this.moveUnresolvedIssuesToNewSprint;
  }

  public String getSourceSprintName() {
    return this.sourceSprintName;
  }

  private String evalName(Entity sprint) {
    return (String) PrimitiveAssociationSemantics.get(sprint, "versionName", String.class, null);
  }

  /**
   * Unlike evalName, this uses the get overload without a type argument and casts the result to
   * Long.
   */
  private Long evalStart(Entity sprint) {
    return (Long) PrimitiveAssociationSemantics.get(sprint, "start", null);
  }

  private Long evalFinish(Entity sprint) {
    return (Long) PrimitiveAssociationSemantics.get(sprint, "finish", null);
  }

  /**
   * Asks the Sprint persistent class rather than reading a stored property directly.
   */
  private boolean evalArchive(Entity sprint) {
    return ((SprintImpl) DnqUtils.getPersistentClassInstance(sprint, "Sprint")).isArchived(sprint);
  }

  private boolean evalMoveUnresolvedIssuesToNewSprint(Entity sprint) {
    return false;
  }

  private String evalSourceSprintName(Entity sprint) {
    return "";
  }
}
