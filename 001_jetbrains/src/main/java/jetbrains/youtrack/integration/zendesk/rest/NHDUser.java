/*
 * Describes one participant of a shared ticket, built from a user sharing record. The uuid is the
 * record's own, and the name is the full name of the user it links to.
 */
package jetbrains.youtrack.integration.zendesk.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.entitystore.Entity;

@XmlRootElement(name = "user")
@XmlType(name = "NHDUser")
public class NHDUser {

  @XmlElement(name = "uuid")

  private String uuid;

  @XmlElement(name = "name")

  private String name;

  @XmlElement(name = "role")

  private String role;

  public NHDUser() {
  }

  public NHDUser(Entity userInfo) {
    uuid = evalUuid(userInfo);
    name = evalName(userInfo);
    role = evalRole(userInfo);
  }

  public String getUuid() {
    return uuid;
  }

  public String getName() {
    return name;
  }

  public String getRole() {
    return role;
  }

  /**
   * The uuid is read from the sharing record, not from the linked user entity.
   */
  private String evalUuid(final Entity userInfo) {
    return (String) PrimitiveAssociationSemantics.get(userInfo, "uuid", String.class, null);
  }

  /**
   * Follows the record's user link and reads fullName from that user.
   */
  private String evalName(final Entity userInfo) {
    return (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(userInfo, "user"), "fullName", String.class, null);
  }

  private String evalRole(final Entity userInfo) {
    return (String) null;
  }
}
