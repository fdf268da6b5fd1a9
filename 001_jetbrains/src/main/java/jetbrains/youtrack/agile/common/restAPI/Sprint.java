/*
 * Converts a persistent sprint entity into a JAXB-bound value object with the root element
 * "sprint", holding the id, version name, start and finish. The entity constructor reads each
 * field once through the private eval helpers, so the getters return that snapshot and never touch
 * the entity again. The no-argument constructor leaves every field null, which JAXB needs to
 * create instances when unmarshalling.
 */
package jetbrains.youtrack.agile.common.restAPI;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.sprint.persistent.SprintImpl;

@XmlRootElement(name = "sprint")
@XmlType(name = "Sprint")
public class Sprint {

  @XmlElement(name = "id")
  private String id;

  @XmlElement(name = "version")
  private String version;

  @XmlElement(name = "start")
  private Long start;

  @XmlElement(name = "finish")
  private Long finish;

  public Sprint() {
  }

  public Sprint(Entity sprint) {
    this.id = evalId(sprint);
    this.version = evalVersion(sprint);
    this.start = evalStart(sprint);
    this.finish = evalFinish(sprint);
  }

  public String getId() {
    return id;
  }

  public String getVersion() {
    return version;
  }

  public Long getStart() {
    return start;
  }

  public Long getFinish() {
    return finish;
  }

  private String evalId(Entity sprint) {
    return sprint.getId().toString();
  }

  private String evalVersion(Entity sprint) {
    // The version name is read through the "Sprint" persistent class instance, not from a plain
    // property.
    return ((SprintImpl) DnqUtils.getPersistentClassInstance(sprint, "Sprint")).getVersionName(sprint);
  }

  private Long evalStart(Entity sprint) {
    // The raw property is cast to Long, so a stored value of any other type fails here with a
    // ClassCastException.
    return (Long) PrimitiveAssociationSemantics.get(sprint, "start", null);
  }

  private Long evalFinish(Entity sprint) {
    return (Long) PrimitiveAssociationSemantics.get(sprint, "finish", null);
  }

}
