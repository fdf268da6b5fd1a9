/*
 * Turns a version entity into a JAXB version element with its name, description, release date and
 * released/archived flags. The entity constructor fills each field through its own eval helper;
 * the project argument is passed along, but none of the helpers read it. The release date and both
 * flags come only from entities of type ProjectVersion; for any other version the date is null and
 * both flags are false.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@XmlRootElement(name = "version")
@XmlType(name = "Version")
public class Version {

  @XmlAttribute(name = "name")
  private String name;

  @XmlAttribute(name = "description")
  private String description;

  @XmlAttribute(name = "releaseDate")
  private Long releaseDate;

  /**
   * This field is a primitive, so JAXB always writes it, as false when it was not set.
   */
  @XmlAttribute(name = "isReleased")
  private boolean isReleased;

  @XmlAttribute(name = "isArchived")
  private boolean isArchived;


  public Version() {
  }

  public Version(Entity version, Entity project) {
    this.name = evalName(version, project);
    this.description = evalDescription(version, project);
    this.releaseDate = evalReleaseDate(version, project);
    this.isReleased = evalIsReleased(version, project);
    this.isArchived = evalIsArchived(version, project);
  }

  public String getName() {
    return name;
  }


  public String getDescription() {
    return description;
  }


  public Long getReleaseDate() {
    return releaseDate;
  }


  public boolean getIsReleased() {
    return isReleased;
  }


  public boolean getIsArchived() {
    return isArchived;
  }


  private String evalName(Entity version, Entity project) {
    return PrimitiveAssociationSemantics.get(version, "name", String.class, null);
  }


  private String evalDescription(Entity version, Entity project) {
    // A null description becomes an empty string, so JAXB writes the attribute as empty instead of
    // omitting it.
    return (PrimitiveAssociationSemantics.get(version, "description", String.class, "<no description>") == null ? "" : PrimitiveAssociationSemantics.get(version, "description", String.class, "<no description>"));
  }


  private Long evalReleaseDate(Entity version, Entity project) {
    // The untyped property is cast to Long; non-ProjectVersion entities get null, which leaves the
    // releaseDate attribute out of the output.
    return (DnqUtils._instanceOf(version, "ProjectVersion") ? (Long)PrimitiveAssociationSemantics.get(DnqUtils.cast(version, "ProjectVersion"), "releaseDate", null) : null);
  }


  private boolean evalIsReleased(Entity version, Entity project) {
    return (DnqUtils._instanceOf(version, "ProjectVersion") ? PrimitiveAssociationSemantics.get(DnqUtils.cast(version, "ProjectVersion"), "released", Boolean.class, null) : false);
  }


  private boolean evalIsArchived(Entity version, Entity project) {
    return (DnqUtils._instanceOf(version, "ProjectVersion") ? PrimitiveAssociationSemantics.get(DnqUtils.cast(version, "ProjectVersion"), "archived", Boolean.class, null) : false);
  }
}
