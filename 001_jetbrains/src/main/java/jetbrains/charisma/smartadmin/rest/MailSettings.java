/*
 * Snapshots the outgoing mail settings of an entity into a JAXB email element. Enabled is an
 * attribute; host, port, secure flag, login, password and sender are child elements. The
 * constructor copies each value once through its eval helper. The password is never read from the
 * entity, so it is null in every instance.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.persistent.MailSendProtocolImpl;
import jetbrains.exodus.entitystore.Entity;

@XmlRootElement(name = "email")
@XmlType(name = "MailSettings")
public class MailSettings {
  @XmlAttribute(name = "enabled")
  private boolean enabled;
  @XmlElement(name = "host")
  private String host;
  /**
   * A primitive int, filled by unboxing the stored smtpPort Integer.
   */
  @XmlElement(name = "port")
  private int port;
  @XmlElement(name = "secure")
  private boolean secure;
  @XmlElement(name = "login")
  private String login;
  @XmlElement(name = "password")
  private String password;
  @XmlElement(name = "from")
  private String from;

  public MailSettings() {
  }

  public MailSettings(Entity nc) {
    enabled = evalEnabled(nc);
    host = evalHost(nc);
    port = evalPort(nc);
    secure = evalSecure(nc);
    login = evalLogin(nc);
    password = evalPassword(nc);
    from = evalFrom(nc);

  }

  public boolean getEnabled() {
    return enabled;
  }

  public String getHost() {
    return host;
  }

  public int getPort() {
    return port;
  }

  public boolean getSecure() {
    return secure;
  }

  public String getLogin() {
    return login;
  }

  public String getPassword() {
    return password;
  }

  public String getFrom() {
    return from;
  }

  private boolean evalEnabled(Entity nc) {
    return (Boolean) PrimitiveAssociationSemantics.get(nc, "enableSmtp", Boolean.class, null);
  }

  private String evalHost(Entity nc) {
    return (String) PrimitiveAssociationSemantics.get(nc, "smtpHost", String.class, null);
  }

  private int evalPort(Entity nc) {
    return (Integer) PrimitiveAssociationSemantics.get(nc, "smtpPort", Integer.class, null);
  }

  /**
   * secure is derived rather than stored. It is true only when the entity's mailProtocol link
   * points to the SMTPS protocol entity, so any other protocol gives false.
   */
  private boolean evalSecure(Entity nc) {
    return EntityOperations.equals(AssociationSemantics.getToOne(nc, "mailProtocol"), MailSendProtocolImpl.SMTPS.get());
  }

  private String evalLogin(Entity nc) {
    return (String) PrimitiveAssociationSemantics.get(nc, "smtpLogin", String.class, null);
  }

  /**
   * Returns null without touching the entity, so the stored SMTP password is not copied into this
   * object.
   */
  private String evalPassword(Entity nc) {
    return null;
  }

  private String evalFrom(Entity nc) {
    return (String) PrimitiveAssociationSemantics.get(nc, "smtpFrom", String.class, null);
  }
}
