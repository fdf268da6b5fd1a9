/*
 * JAXB view of one build entity. The no-arg constructor lets JAXB create instances when reading
 * XML. The Entity constructor copies the persistent properties once into plain fields, so the bean
 * keeps no reference to the entity.
 */
package jetbrains.charisma.customfields.complex.build;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;
import jetbrains.exodus.entitystore.Entity;

/**
 * A build: the name is the element text, description, assembleDate and colorIndex are attributes.
 */
@XmlRootElement(name = "build")
@XmlType(name = "BuildBean")
public class BuildBean {
  @XmlAttribute(name = "description")
  private String description;
  @XmlAttribute(name = "assembleDate")
  private Long assembleDate;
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
  public BuildBean() {
    super();
  }

  public BuildBean(Entity field) {
    super();
    this.description = PrimitiveAssociationSemantics.get(field, "description", String.class, null);
    // Kept as a nullable Long, so an unset date leaves the attribute out.
    this.assembleDate = PrimitiveAssociationSemantics.get(field, "assembleDate", Long.class, null);
    // Read with a default of 0, so an unset color and an explicit 0 both end as null. For example,
    // 3 stays 3.
    int color = PrimitiveAssociationSemantics.get(field, "colorIndex", Integer.class, 0);
    this.colorIndex = (color != 0 ? Integer.valueOf(color) : null);
    this.value = PrimitiveAssociationSemantics.get(field, "name", String.class, null);
  }

  public String getDescription() {
    return description;
  }

  public Long getAssembleDate() {
    return assembleDate;
  }

  public Integer getColorIndex() {
    return colorIndex;
  }

  public String getValue() {
    return value;
  }
}
