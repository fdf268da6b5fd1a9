/*
 * Snapshots the Jabber notification settings of an entity into a JAXB jabber element. The enabled
 * flag is an attribute and the rest are child elements. The constructor fills each field once from
 * its eval helper. On a hosted installation, as ConfigurationUtil reports it, server, port and
 * login are left null, and the password is never read, so it is null in every instance.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.main.ConfigurationUtil;
import jetbrains.exodus.entitystore.Entity;

@XmlRootElement(name = "jabber")
@XmlType(name = "JabberSettings")
public class JabberSettings {
  @XmlAttribute(name = "enabled")
  private boolean enabled;
  @XmlElement(name = "server")
  private String server;
  /**
   * Kept as Integer rather than int because evalPort returns null on hosted installations, which a
   * primitive could not hold. JAXB omits null elements by default.
   */
  @XmlElement(name = "port")
  private Integer port;
  @XmlElement(name = "login")
  private String login;
  @XmlElement(name = "password")
  private String password;
  @XmlElement(name = "jabberBotEnabled")
  private boolean jabberBotEnabled;

  public JabberSettings() {
  }

  public JabberSettings(Entity nc) {
    enabled = evalEnabled(nc);
    server = evalServer(nc);
    port = evalPort(nc);
    login = evalLogin(nc);
    password = evalPassword(nc);
    jabberBotEnabled = evalJabberBotEnabled(nc);

  }

  public boolean getEnabled() {
    return enabled;
  }

  public String getServer() {
    return server;
  }

  public Integer getPort() {
    return port;
  }

  public String getLogin() {
    return login;
  }

  public String getPassword() {
    return password;
  }

  public boolean getJabberBotEnabled() {
    return jabberBotEnabled;
  }

  private boolean evalEnabled(Entity nc) {
    return (Boolean) PrimitiveAssociationSemantics.get(nc, "enableJabber", Boolean.class, null);
  }

  /**
   * Hosted installations hide the connection details: this helper, like the port and login
   * helpers, returns null there instead of reading the entity.
   */
  private String evalServer(Entity nc) {
    return (ConfigurationUtil.isYoutrackHosted() ? null : (String) PrimitiveAssociationSemantics.get(nc, "jabberServer", String.class, null));
  }

  private Integer evalPort(Entity nc) {
    return (ConfigurationUtil.isYoutrackHosted() ? null : (Integer) PrimitiveAssociationSemantics.get(nc, "jabberPort", Integer.class, null));
  }

  private String evalLogin(Entity nc) {
    return (ConfigurationUtil.isYoutrackHosted() ? null : (String) PrimitiveAssociationSemantics.get(nc, "jabberLogin", String.class, null));
  }

  /**
   * Never reads the entity, so the password field is always null and is not sent out with the
   * settings.
   */
  private String evalPassword(Entity nc) {
    return null;
  }

  private boolean evalJabberBotEnabled(Entity nc) {
    return (Boolean) PrimitiveAssociationSemantics.get(nc, "enableJabberBot", Boolean.class, null);
  }
}
