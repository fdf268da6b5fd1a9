/*
 * Holds a read-only copy of an issue link type entity for JAXB, serialized as the issueLinkType
 * element with every field as an attribute. The entity constructor reads each property once
 * through its eval helper, so later changes to the entity do not show in an existing instance. The
 * no-argument constructor leaves all fields at their defaults for JAXB to fill.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.entitystore.Entity;

@XmlRootElement(name = "issueLinkType")
@XmlType(name = "IssueLinkPrototype")
public class IssueLinkPrototype {
  @XmlAttribute(name = "name")
  private String name;
  @XmlAttribute(name = "outwardName")
  private String outwardName;
  @XmlAttribute(name = "inwardName")
  private String inwardName;
  @XmlAttribute(name = "directed")
  private boolean directed;
  @XmlAttribute(name = "aggregation")
  private boolean aggregation;

  public IssueLinkPrototype() {
  }

  /**
   * Copies all values at construction. outwardName comes from the entity's sourceToTarget property
   * and inwardName from targetToSource, so the outward label describes the link as seen from its
   * source.
   */
  public IssueLinkPrototype(Entity issueLinkPrototype) {
    name = evalName(issueLinkPrototype);
    outwardName = evalOutwardName(issueLinkPrototype);
    inwardName = evalInwardName(issueLinkPrototype);
    directed = evalDirected(issueLinkPrototype);
    aggregation = evalAggregation(issueLinkPrototype);

  }

  public String getName() {
    return name;
  }

  public String getOutwardName() {
    return outwardName;
  }

  public String getInwardName() {
    return inwardName;
  }

  public boolean getDirected() {
    return directed;
  }

  public boolean getAggregation() {
    return aggregation;
  }

  private String evalName(Entity issueLinkPrototype) {
    return (String) PrimitiveAssociationSemantics.get(issueLinkPrototype, "name", String.class, null);
  }

  private String evalOutwardName(Entity issueLinkPrototype) {
    return (String) PrimitiveAssociationSemantics.get(issueLinkPrototype, "sourceToTarget", String.class, null);
  }

  private String evalInwardName(Entity issueLinkPrototype) {
    return (String) PrimitiveAssociationSemantics.get(issueLinkPrototype, "targetToSource", String.class, null);
  }

  /**
   * Unboxes the stored Boolean into the primitive field; evalAggregation works the same way.
   */
  private boolean evalDirected(Entity issueLinkPrototype) {
    return (Boolean) PrimitiveAssociationSemantics.get(issueLinkPrototype, "directed", Boolean.class, null);
  }

  private boolean evalAggregation(Entity issueLinkPrototype) {
    return (Boolean) PrimitiveAssociationSemantics.get(issueLinkPrototype, "aggregation", Boolean.class, null);
  }
}
