/*
 * Exposes a build entity as an XML "build" element holding its name and assembly time;
 * assembleDate is read only when the entity is of type Build and otherwise stays null.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@XmlRootElement(name = "build")
@XmlType(name = "ProjectBuild")
public class ProjectBuild {
  @XmlAttribute(name = "name")
  private String name;
  @XmlAttribute(name = "assembleDate")
  private Long assembleDate;

  public ProjectBuild() {
  }

  public ProjectBuild(Entity build) {
    this.name = evalName(build);
    this.assembleDate = evalAssembleDate(build);
  }

  public String getName() {
    return this.name;
  }

  public Long getAssembleDate() {
    return this.assembleDate;
  }

  private String evalName(final Entity build) {
    return (String) PrimitiveAssociationSemantics.<String>get(build, "name", String.class, ((String) null));
  }

  /**
   * The type check guards the property that belongs only to Build; returning a Long lets a missing
   * value stay null, and JAXB then leaves the attribute out.
   */
  private Long evalAssembleDate(final Entity build) {
    if (DnqUtils._instanceOf(build, "Build")) {
      return (Long) PrimitiveAssociationSemantics.<Long>get(DnqUtils.<Entity>cast(build, "Build"), "assembleDate", ((Long) null));
    }
    return null;
  }
}
