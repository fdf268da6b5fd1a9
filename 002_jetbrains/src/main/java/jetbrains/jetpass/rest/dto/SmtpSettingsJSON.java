/*
 * Carries SMTP mail settings (enabled flag, host, port, protocol, sender, login, password and a
 * key store) on top of the id, url and name kept by SettingsJSON, and is registered with Jackson
 * as the subtype "smtpSettings". The copy constructor lets the superclass copy the shared fields
 * first, then copies the SMTP values and reduces the source key store to a KeyStoreJSON that holds
 * only its id. The text form builds on the base one: appendFields delegates to the superclass and
 * adds its own fields after, so a single pair of braces from append surrounds all of them.
 */
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import jetbrains.jetpass.api.settings.SMTPSettings;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Uses the same "type" discriminator property as SettingsJSON; the value "smtpSettings" selects
 * this class, and input without the property decodes to this class when it is the requested
 * target.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type", defaultImpl = SmtpSettingsJSON.class)
@JsonTypeName("smtpSettings")
@XmlRootElement(name = "smtpSettings")
@XmlAccessorType(XmlAccessType.FIELD)
public class SmtpSettingsJSON extends SettingsJSON implements SMTPSettings {
  /**
   * Wrapper types let every field be null, meaning unset; appendFields leaves null fields out of
   * the text.
   */
  @XmlElement(name = "enabled")
  private Boolean enabled;
  @XmlElement(name = "host")
  private String host;
  @XmlElement(name = "port")
  private Integer port;
  @XmlElement(name = "protocol")
  private String protocol;
  @XmlElement(name = "from")
  private String from;
  @XmlElement(name = "login")
  private String login;
  @XmlElement(name = "password")
  private String password;
  @XmlElement(name = "keyStore")
  private KeyStoreJSON keyStore;

  public SmtpSettingsJSON() {
  }

  /**
   * super(that) has to come first in a Java constructor, so the shared id and name are in place
   * before the SMTP fields are copied.
   */
  public SmtpSettingsJSON(@NotNull final SMTPSettings that) {
    super(that);
    setEnabled(that.isEnabled());
    setHost(that.getHost());
    setPort(that.getPort());
    setProtocol(that.getProtocol());
    setFrom(that.getFrom());
    setLogin(that.getLogin());
    setPassword(that.getPassword());
    // Only the id of the source key store is carried over, into a new KeyStoreJSON; a null source
    // key store leaves the field null.
    if (that.getKeyStore() != null) {
      final KeyStoreJSON reference = new KeyStoreJSON();
      reference.setId(that.getKeyStore().getId());
      setKeyStore(reference);
    }
  }

  @Nullable
  public Boolean isEnabled() {
    return this.enabled;
  }

  @Nullable
  public String getHost() {
    return this.host;
  }

  @Nullable
  public Integer getPort() {
    return this.port;
  }

  @Nullable
  public String getProtocol() {
    return this.protocol;
  }

  @Nullable
  public String getFrom() {
    return this.from;
  }

  @Nullable
  public String getLogin() {
    return this.login;
  }

  @Nullable
  public String getPassword() {
    return this.password;
  }

  @Nullable
  public KeyStoreJSON getKeyStore() {
    return this.keyStore;
  }

  @XmlTransient
  public void setEnabled(@Nullable final Boolean enabled) {
    this.enabled = enabled;
  }

  @XmlTransient
  public void setHost(@Nullable final String host) {
    this.host = host;
  }

  @XmlTransient
  public void setPort(@Nullable final Integer port) {
    this.port = port;
  }

  @XmlTransient
  public void setProtocol(@Nullable final String protocol) {
    this.protocol = protocol;
  }

  @XmlTransient
  public void setFrom(@Nullable final String from) {
    this.from = from;
  }

  @XmlTransient
  public void setLogin(@Nullable final String login) {
    this.login = login;
  }

  @XmlTransient
  public void setPassword(@Nullable final String password) {
    this.password = password;
  }

  @XmlTransient
  public void setKeyStore(@Nullable final KeyStoreJSON keyStore) {
    this.keyStore = keyStore;
  }

  /**
   * The flag returned by the superclass says whether anything has been written yet, so reusing it
   * as first keeps the separators right. Example: base fields all null, host "smtp" and port 25
   * give "host": smtp, "port": 25 with no leading comma.
   */
  protected boolean appendFields(@NotNull final StringBuilder builder, boolean first) {
    first = super.appendFields(builder, first);
    if (this.enabled != null) {
      builder.append(first ? "" : ", ").append("\"enabled\": ");
      first = false;
      builder.append(this.enabled);
    }
    if (this.host != null) {
      builder.append(first ? "" : ", ").append("\"host\": ");
      first = false;
      builder.append(this.host);
    }
    if (this.port != null) {
      builder.append(first ? "" : ", ").append("\"port\": ");
      first = false;
      builder.append(this.port);
    }
    if (this.protocol != null) {
      builder.append(first ? "" : ", ").append("\"protocol\": ");
      first = false;
      builder.append(this.protocol);
    }
    if (this.from != null) {
      builder.append(first ? "" : ", ").append("\"from\": ");
      first = false;
      builder.append(this.from);
    }
    if (this.login != null) {
      builder.append(first ? "" : ", ").append("\"login\": ");
      first = false;
      builder.append(this.login);
    }
    if (this.password != null) {
      builder.append(first ? "" : ", ").append("\"password\": ");
      first = false;
      builder.append(this.password);
    }
    if (this.keyStore != null) {
      builder.append(first ? "" : ", ").append("\"keyStore\": ");
      first = false;
      // The key store renders itself through its own append method, nested inside this object's
      // braces.
      this.keyStore.append(builder);
    }
    return first;
  }
}
