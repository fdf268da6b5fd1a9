/*
 * A JAXB "value" element for a user-typed field: the login is the element text, and the full name
 * is an attribute.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

import jetbrains.exodus.entitystore.Entity;

@XmlRootElement(
  name = "value"
)
@XmlType(
  name = "UserFieldValue"
)
public class UserFieldValue {
  @XmlAttribute(
    name = "fullName"
  )
  private String fullName;
  /**
   * The login is written as text content, not as an attribute.
   */
  @XmlValue
  private String value;

  public UserFieldValue() {
  }

  public UserFieldValue(Entity user) {
    this.fullName = evalFullName(user);
    this.value = evalValue(user);

  }

  public String getFullName() {
    return this.fullName;
  }

  public String getValue() {
    return this.value;
  }

  private String evalFullName(Entity user) {
    // A null fallback means a user without a full name gets no fullName attribute.
    return PrimitiveAssociationSemantics.get(user, "fullName", String.class, null);
  }

  private String evalValue(Entity user) {
    // "<no user>" is the fallback passed when the login is missing.
    return PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>");
  }
}
