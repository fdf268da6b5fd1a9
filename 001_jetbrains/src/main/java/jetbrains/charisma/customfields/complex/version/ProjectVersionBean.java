/*
 * An XML snapshot of one version entity, exposed through JAXB. The entity constructor reads every
 * property once and stores it in a field, so later changes to the entity do not show up in an
 * existing bean. The name becomes the element text and the other properties become attributes.
 */
package jetbrains.charisma.customfields.complex.version;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

import jetbrains.exodus.entitystore.Entity;

@XmlRootElement(name = "version")
@XmlType(name = "ProjectVersionBean")
public class ProjectVersionBean {
  @XmlAttribute(name = "description")
  private String description;
  @XmlAttribute(name = "releaseDate")
  private Long releaseDate;
  @XmlAttribute(name = "released")
  private boolean released;
  @XmlAttribute(name = "archived")
  private boolean archived;
  @XmlAttribute(name = "colorIndex")
  private Integer colorIndex;
  @XmlValue
  private String value;

  /**
   * JAXB needs this no-argument constructor to create instances while unmarshalling; it leaves
   * every field at its Java default.
   */
  public ProjectVersionBean() {
  }

  public ProjectVersionBean(Entity version) {
    description = evalDescription(version);
    releaseDate = evalReleaseDate(version);
    released = evalReleased(version);
    archived = evalArchived(version);
    colorIndex = evalColorIndex(version);
    value = evalValue(version);
  }

  public String getDescription() {
    return description;
  }

  public Long getReleaseDate() {
    return releaseDate;
  }

  public boolean getReleased() {
    return released;
  }

  public boolean getArchived() {
    return archived;
  }

  public Integer getColorIndex() {
    return colorIndex;
  }

  public String getValue() {
    return value;
  }

  private String evalDescription(Entity version) {
    // A version with no stored description is written as the literal "<no description>" rather
    // than leaving the attribute out.
    return PrimitiveAssociationSemantics.get(version, "description", String.class, "<no description>");
  }

  private Long evalReleaseDate(Entity version) {
    // The default is null, so a version without a release date keeps releaseDate null, and JAXB
    // then leaves the attribute out of the XML.
    return (Long) PrimitiveAssociationSemantics.get(version, "releaseDate", null);
  }

  private boolean evalReleased(Entity version) {
    // The Boolean result is unboxed into the primitive field, so the attribute is always written
    // as true or false.
    return PrimitiveAssociationSemantics.get(version, "released", Boolean.class, null);
  }

  private boolean evalArchived(Entity version) {
    return PrimitiveAssociationSemantics.get(version, "archived", Boolean.class, null);
  }

  private Integer evalColorIndex(Entity version) {
    Integer value = null;
    // A stored 0 and a missing value (default 0) are both treated as "no colour". For example, a
    // stored 0 gives null and the attribute is omitted, while a stored 3 is read a second time and
    // returned as 3.
    if (PrimitiveAssociationSemantics.get(version, "colorIndex", Integer.class, 0) != 0) {
      value = (PrimitiveAssociationSemantics.get(version, "colorIndex", Integer.class, 0));
    }
    return value;
  }

  private String evalValue(Entity version) {
    // The version name becomes the text content of the version element.
    return PrimitiveAssociationSemantics.get(version, "name", String.class, null);
  }
}
