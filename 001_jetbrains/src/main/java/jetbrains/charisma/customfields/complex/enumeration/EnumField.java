/*
 * Builds a JAXB value for one stored enumeration element, read once at construction: description
 * and colorIndex become XML attributes and the element's name becomes the element text. The
 * no-argument constructor leaves every field null, the state JAXB fills when unmarshalling.
 */
package jetbrains.charisma.customfields.complex.enumeration;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

import jetbrains.exodus.entitystore.Entity;

@XmlRootElement(name = "value")
@XmlType(name = "EnumField")
public class EnumField {
  @XmlAttribute(name = "description")
  private String description;
  @XmlAttribute(name = "colorIndex")
  private Integer colorIndex;
  @XmlValue
  private String value;

  public EnumField() {
  }

  public EnumField(Entity enumField) {
    this.description = evalDescription(enumField);
    this.colorIndex = evalColorIndex(enumField);
    this.value = evalValue(enumField);
  }

  public String getDescription() {
    return description;
  }

  public Integer getColorIndex() {
    return colorIndex;
  }

  public String getValue() {
    return value;
  }

  /**
   * Falls back to the literal "<no description>" rather than null, so a description is always set.
   */
  private String evalDescription(Entity enumField) {
    return PrimitiveAssociationSemantics.<String>get(enumField, "description", String.class, "<no description>");
  }

  /**
   * Zero, including the default used when the property is unset, becomes null so JAXB omits the
   * colorIndex attribute; for example a stored 3 gives 3 and a stored 0 gives null.
   */
  private Integer evalColorIndex(Entity enumField) {
    Integer value = null;
    if (PrimitiveAssociationSemantics.<Integer>get(enumField, "colorIndex", Integer.class, 0) != 0) {
      value = PrimitiveAssociationSemantics.<Integer>get(enumField, "colorIndex", Integer.class, 0);
    }
    return value;
  }

  private String evalValue(Entity enumField) {
    return PrimitiveAssociationSemantics.<String>get(enumField, "name", String.class, (String) null);
  }
}
