/*
 * Agreement shape exchanged over the ticket-sharing REST API, bound by JAXB annotations on its
 * fields using snake_case element names. The no-argument constructor serves unmarshalling, which
 * leaves absent strings null and absent flags false. The Entity constructor fills the fields from
 * a stored agreement through the eval helpers, which pair each wire name with the store's
 * camelCase property name. The class offers getters only, with no setters.
 */
package jetbrains.youtrack.integration.zendesk.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.entitystore.Entity;

@XmlRootElement(name = "agreement")
@XmlType(name = "NHDAgreement")
public class NHDAgreement {

  @XmlElement(name = "uuid")
  private String uuid;

  @XmlElement(name = "name")
  private String name;

  @XmlElement(name = "receiver_url")
  private String receiver_url;

  @XmlElement(name = "sender_url")
  private String sender_url;

  @XmlElement(name = "access_key")
  private String access_key;

  @XmlElement(name = "status")
  private String status;

  @XmlElement(name = "sync_tags")
  private boolean sync_tags;

  @XmlElement(name = "allows_public_comments")
  private boolean allows_public_comments;

  @XmlElement(name = "sync_custom_fields")
  private boolean sync_custom_fields;

  @XmlElement(name = "current_actor")
  private NHDUser current_actor;

  public NHDAgreement() {
  }

  /**
   * Reads the entity's properties at construction time, so the object is a snapshot that later
   * changes to the entity do not affect.
   */
  public NHDAgreement(Entity agreement) {
    uuid = evalUuid(agreement);
    name = evalName(agreement);
    receiver_url = evalReceiver_url(agreement);
    sender_url = evalSender_url(agreement);
    access_key = evalAccess_key(agreement);
    status = evalStatus(agreement);
    sync_tags = evalSync_tags(agreement);
    allows_public_comments = evalAllows_public_comments(agreement);
    sync_custom_fields = evalSync_custom_fields(agreement);
    current_actor = evalCurrent_actor(agreement);
  }

  public String getUuid() {
    return this.uuid;
  }

  public String getName() {
    return this.name;
  }

  public String getReceiver_url() {
    return this.receiver_url;
  }

  public String getSender_url() {
    return this.sender_url;
  }

  public String getAccess_key() {
    return this.access_key;
  }

  public String getStatus() {
    return this.status;
  }

  public boolean getSync_tags() {
    return this.sync_tags;
  }

  public boolean getAllows_public_comments() {
    return this.allows_public_comments;
  }

  public boolean getSync_custom_fields() {
    return this.sync_custom_fields;
  }

  public NHDUser getCurrent_actor() {
    return this.current_actor;
  }

  private String evalUuid(Entity agreement) {
    return ((String) PrimitiveAssociationSemantics.get(agreement, "uuid", String.class, null));
  }

  private String evalName(Entity agreement) {
    return ((String) PrimitiveAssociationSemantics.get(agreement, "name", String.class, null));
  }

  /**
   * Store property names are camelCase (receiverUrl, senderUrl, accessKey) while wire names are
   * snake_case; these helpers pair the two.
   */
  private String evalReceiver_url(Entity agreement) {
    return ((String) PrimitiveAssociationSemantics.get(agreement, "receiverUrl", String.class, null));
  }

  private String evalSender_url(Entity agreement) {
    return ((String) PrimitiveAssociationSemantics.get(agreement, "senderUrl", String.class, null));
  }

  private String evalAccess_key(Entity agreement) {
    return ((String) PrimitiveAssociationSemantics.get(agreement, "accessKey", String.class, null));
  }

  /**
   * The status is stored as a link to an AgreementStatus entity, so the string returned is that
   * entity's name, the same name POST and PUT look statuses up by.
   */
  private String evalStatus(Entity agreement) {
    return ((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(agreement, "status"), "name", String.class, null));
  }

  /**
   * The stored Boolean is unboxed to the primitive field type, and the other two flag readers do
   * the same.
   */
  private boolean evalSync_tags(Entity agreement) {
    return (Boolean) PrimitiveAssociationSemantics.get(agreement, "syncTags", Boolean.class, null);
  }

  private boolean evalAllows_public_comments(Entity agreement) {
    return (Boolean) PrimitiveAssociationSemantics.get(agreement, "allowsPublicComments", Boolean.class, null);
  }

  private boolean evalSync_custom_fields(Entity agreement) {
    return (Boolean) PrimitiveAssociationSemantics.get(agreement, "syncCustomFields", Boolean.class, null);
  }

  private NHDUser evalCurrent_actor(Entity agreement) {
    return null;
  }
}
