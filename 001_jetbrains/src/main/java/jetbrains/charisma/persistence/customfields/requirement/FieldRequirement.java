/*
 * JAXB value naming a field together with its required type. It nests a TypeRequirement, which
 * itself lists FieldRequirements, so the two types form a recursive tree.
 */
package jetbrains.charisma.persistence.customfields.requirement;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A field a workflow rule reads: its name and the type it must have.
 */
@XmlType(name = "fieldRequirement")
@XmlAccessorType(XmlAccessType.FIELD)
public class FieldRequirement {
  @XmlAttribute
  private String name;
  @XmlElement
  private TypeRequirement type;

  public FieldRequirement() {
  }

  public String getName() {
    return name;
  }

  public TypeRequirement getType() {
    return type;
  }

  public void setType(TypeRequirement type) {
    this.type = type;
  }
}
