/*
 * JAXB view of one enum value. The Entity constructor copies description, color index and name
 * once into plain fields. The no-arg constructor lets JAXB create instances when reading.
 */
package jetbrains.charisma.customfields.complex.enumeration;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;
import jetbrains.exodus.entitystore.Entity;

/**
 * An enum value: the name is the element text, description and colorIndex are attributes.
 */
@XmlRootElement(name = "value")
@XmlType(name = "EnumFieldBean")
public class EnumFieldBean {
  @XmlAttribute(name = "description")
  private String description;
  /**
   * Null when no color is set (index 0), so the attribute is left out.
   */
  @XmlAttribute(name = "colorIndex")
  private Integer colorIndex;
  @XmlValue
  private String value;

  /**
   * Needed by JAXB for unmarshalling; every field stays null.
   */
  public EnumFieldBean() {
    super();
  }

  public EnumFieldBean(Entity field) {
    super();
    this.description = PrimitiveAssociationSemantics.get(field, "description", String.class, null);
    // Read with a default of 0, so an unset color and an explicit 0 both become null. For example,
    // index 5 stays 5.
    int color = PrimitiveAssociationSemantics.get(field, "colorIndex", Integer.class, 0);
    this.colorIndex = (color != 0 ? Integer.valueOf(color) : null);
    this.value = PrimitiveAssociationSemantics.get(field, "name", String.class, null);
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
}
