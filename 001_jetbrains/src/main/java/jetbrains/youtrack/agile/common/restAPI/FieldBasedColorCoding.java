/*
 * Color coding tied to a custom field; on output it holds a ref to the prototype of the board's
 * current coding, and on PUT the resource reads the name from that ref.
 */
package jetbrains.youtrack.agile.common.restAPI;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.smartadmin.rest.CustomFieldPrototypeRef;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.persistence.CardColorCodingImpl;

@XmlRootElement(
  name = "FieldBasedColorCoding"
)
@XmlType(
  name = "FieldBasedColorCoding"
)
public class FieldBasedColorCoding extends AgileColorCoding {
  @XmlElement(
    name = "field"
  )
  private CustomFieldPrototypeRef field;

  public FieldBasedColorCoding() {
  }

  public FieldBasedColorCoding(Entity agile) {
    super(agile);
    this.field = this.evalField(agile);
  }

  public CustomFieldPrototypeRef getField() {
    return field;
  }

  private CustomFieldPrototypeRef evalField(Entity agile) {
    // Goes through the board's "colorCoding" entity as a CardColorCoding to reach its prototype,
    // so it expects the board to have a coding.
    return new CustomFieldPrototypeRef(((CardColorCodingImpl) DnqUtils.<Entity>getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(agile, "colorCoding"), "CardColorCoding")).getPrototype(AssociationSemantics.<Entity>getToOne(agile, "colorCoding")));
  }
}
