/*
 * Builds a JAXB-serialisable snapshot of a sprint entity, written as a <sprint> element with id,
 * version, start and finish children. The entity constructor reads every value once through the
 * eval helpers, so later changes to the entity are not reflected. The no-argument constructor
 * leaves all fields null for JAXB.
 */
package jetbrains.youtrack.agile.common.rest;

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

  private String evalId(Entity sprint) {
    return sprint.getId().toString();
  }

  private String evalVersion(Entity sprint) {
    // Resolves the persistent class instance for the "Sprint" type and asks it for the version
    // name; the cast fails if that instance is not a SprintImpl.
    return ((SprintImpl) DnqUtils.getPersistentClassInstance(sprint, "Sprint")).getVersionName(sprint);
  }

  private Long evalStart(Entity sprint) {
    return (Long) PrimitiveAssociationSemantics.get(sprint, "start", null);
  }

  private Long evalFinish(Entity sprint) {
    return (Long) PrimitiveAssociationSemantics.get(sprint, "finish", null);
  }

  public String getId() {
    return this.id;
  }

  public String getVersion() {
    return this.version;
  }

  public Long getStart() {
    return this.start;
  }

  public Long getFinish() {
    return this.finish;
  }
}
