/*
 * Carries one owned field as XML or JSON: name as the element text, and description, owner login
 * and color index as attributes. The entity constructor reads each property once, filling defaults
 * for empty ones. The no-argument constructor and private fields let JAXB fill the bean from a
 * request body, as the bundle PUT does.
 */
package jetbrains.charisma.customfields.complex.ownedEnum;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

import jetbrains.exodus.entitystore.Entity;

@XmlRootElement(name="ownedField")
@XmlType(name = "OwnedFieldBean")
public class OwnedFieldBean {
  @XmlAttribute(name="description")
  private String description;
  @XmlAttribute(name="owner")
  private String owner;
  @XmlAttribute(name="colorIndex")
  private Integer colorIndex;
  @XmlValue
  private String value;

  public OwnedFieldBean() {
    super();
  }

  public OwnedFieldBean(Entity field) {
    super();
    this.description = this.evalDescription(field);
    this.owner = this.evalOwner(field);
    this.colorIndex = this.evalColorIndex(field);
    this.value = this.evalValue(field);
  }

  public String getDescription() {
    return description;
  }

  public String getOwner() {
    return owner;
  }

  public Integer getColorIndex() {
    return colorIndex;
  }

  public String getValue() {
    return value;
  }

  private String evalDescription(Entity field) {
    // A field without a description is shown as "<no description>", so this text cannot be told
    // apart from a description that really reads that way.
    return PrimitiveAssociationSemantics.get(field, "description", String.class, "<no description>");
  }

  private String evalOwner(Entity field) {
    // With no owner link, the login lookup falls back to "<no user>".
    return PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(field, "owner"), "login", String.class, "<no user>");
  }

  private Integer evalColorIndex(Entity field) {
    Integer value = null;
    // A stored or defaulted 0 becomes null, so the colorIndex attribute is left out of the output;
    // any other value such as 5 is returned as is.
    if (((PrimitiveAssociationSemantics.get(field, "colorIndex", Integer.class, 0) != 0))) {
      value = PrimitiveAssociationSemantics.get(field, "colorIndex", Integer.class, 0);
    }
    return value;
  }

  private String evalValue(Entity field) {
    return PrimitiveAssociationSemantics.get(field, "name", String.class, null);
  }
}
