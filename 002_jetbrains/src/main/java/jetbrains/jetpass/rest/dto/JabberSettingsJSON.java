/*
 * Holds Jabber connection settings on top of SettingsJSON: enabled flag, host, port, service name,
 * SASL flag, login and password. It is named "jabberSettings" for Jackson and JAXB. The copy
 * constructor lets the parent copy its own values, then copies these seven through the setters.
 * appendFields continues the parent's list with the non-null values here.
 */
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import jetbrains.jetpass.api.settings.JabberSettings;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type", defaultImpl = JabberSettingsJSON.class)
@JsonTypeName("jabberSettings")
@XmlRootElement(name = "jabberSettings")
@XmlAccessorType(XmlAccessType.FIELD)
public class JabberSettingsJSON extends SettingsJSON implements JabberSettings {
  @XmlElement(name = "enabled")
  private Boolean enabled;
  @XmlElement(name = "host")
  private String host;
  /**
   * Boxed Integer, so an unset port is null and is left out, not written as 0.
   */
  @XmlElement(name = "port")
  private Integer port;
  @XmlElement(name = "serviceName")
  private String serviceName;
  /**
   * The XmlElement name keeps the key "SASLEnabled" exactly, capitals included, for JAXB.
   */
  @XmlElement(name = "SASLEnabled")
  private Boolean SASLEnabled;
  @XmlElement(name = "login")
  private String login;
  @XmlElement(name = "password")
  private String password;

  public JabberSettingsJSON() {
  }

  public JabberSettingsJSON(@NotNull final JabberSettings that) {
    // Parent values are copied first, so a JabberSettingsJSON also carries everything SettingsJSON
    // holds.
    super(that);
    setEnabled(that.isEnabled());
    setHost(that.getHost());
    setPort(that.getPort());
    setServiceName(that.getServiceName());
    setSASLEnabled(that.isSASLEnabled());
    setLogin(that.getLogin());
    setPassword(that.getPassword());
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
  public String getServiceName() {
    return this.serviceName;
  }

  @Nullable
  public Boolean isSASLEnabled() {
    return this.SASLEnabled;
  }

  @Nullable
  public String getLogin() {
    return this.login;
  }

  @Nullable
  public String getPassword() {
    return this.password;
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
  public void setServiceName(@Nullable final String serviceName) {
    this.serviceName = serviceName;
  }

  @XmlTransient
  public void setSASLEnabled(@Nullable final Boolean SASLEnabled) {
    this.SASLEnabled = SASLEnabled;
  }

  @XmlTransient
  public void setLogin(@Nullable final String login) {
    this.login = login;
  }

  @XmlTransient
  public void setPassword(@Nullable final String password) {
    this.password = password;
  }

  /**
   * Parent values come first, then these in declared order. Example, when the parent writes
   * nothing: host h and port 5222 give {"host": h, "port": 5222}. If the parent wrote something,
   * the host entry gets a leading ", ".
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
    if (this.serviceName != null) {
      builder.append(first ? "" : ", ").append("\"serviceName\": ");
      first = false;
      builder.append(this.serviceName);
    }
    if (this.SASLEnabled != null) {
      builder.append(first ? "" : ", ").append("\"SASLEnabled\": ");
      first = false;
      builder.append(this.SASLEnabled);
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
    return first;
  }
}
