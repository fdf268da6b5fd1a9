// Stand-in for the sign-in server's client library: authentication module and user details types
package jetbrains.jetpass.auth.module.rest.client.json;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import jetbrains.jetpass.auth.module.rest.client.api.ExternalAuthModule;
import jetbrains.jetpass.rest.dto.AuthmoduleJSON;
import jetbrains.jetpass.rest.dto.KeyStoreJSON;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type", defaultImpl = ExternalauthmoduleJSON.class)
@JsonTypeName("externalauthmodule")
@XmlRootElement(name = "externalauthmodule")
@XmlAccessorType(XmlAccessType.FIELD)
public class ExternalauthmoduleJSON extends AuthmoduleJSON implements ExternalAuthModule {
  @XmlElement(name = "serverUrl")
  private String serverUrl;
  @XmlElement(name = "connectionTimeout")
  private Integer connectionTimeout;
  @XmlElement(name = "readTimeout")
  private Integer readTimeout;
  @XmlElement(name = "allowedCreateNewUsers")
  private Boolean allowedCreateNewUsers;
  @XmlElement(name = "keyStore")
  private KeyStoreJSON keyStore;

  public ExternalauthmoduleJSON() {
  }

  @Nullable
  public String getServerUrl() {
    return this.serverUrl;
  }

  @Nullable
  public Integer getConnectionTimeout() {
    return this.connectionTimeout;
  }

  @Nullable
  public Integer getReadTimeout() {
    return this.readTimeout;
  }

  @Nullable
  public Boolean isAllowedCreateNewUsers() {
    return this.allowedCreateNewUsers;
  }

  @Nullable
  public KeyStoreJSON getKeyStore() {
    return this.keyStore;
  }

  @XmlTransient
  public void setServerUrl(@Nullable final String serverUrl) {
    this.serverUrl = serverUrl;
  }

  @XmlTransient
  public void setConnectionTimeout(@Nullable final Integer connectionTimeout) {
    this.connectionTimeout = connectionTimeout;
  }

  @XmlTransient
  public void setReadTimeout(@Nullable final Integer readTimeout) {
    this.readTimeout = readTimeout;
  }

  @XmlTransient
  public void setAllowedCreateNewUsers(@Nullable final Boolean allowedCreateNewUsers) {
    this.allowedCreateNewUsers = allowedCreateNewUsers;
  }

  @XmlTransient
  public void setKeyStore(@Nullable final KeyStoreJSON keyStore) {
    this.keyStore = keyStore;
  }

  protected boolean appendFields(@NotNull final StringBuilder builder, boolean first) {
    first = super.appendFields(builder, first);
    if (this.serverUrl != null) {
      builder.append(first ? "" : ", ").append("\"serverUrl\": ");
      first = false;
      builder.append(this.serverUrl);
    }
    if (this.connectionTimeout != null) {
      builder.append(first ? "" : ", ").append("\"connectionTimeout\": ");
      first = false;
      builder.append(this.connectionTimeout);
    }
    if (this.readTimeout != null) {
      builder.append(first ? "" : ", ").append("\"readTimeout\": ");
      first = false;
      builder.append(this.readTimeout);
    }
    if (this.allowedCreateNewUsers != null) {
      builder.append(first ? "" : ", ").append("\"allowedCreateNewUsers\": ");
      first = false;
      builder.append(this.allowedCreateNewUsers);
    }
    if (this.keyStore != null) {
      builder.append(first ? "" : ", ").append("\"keyStore\": ");
      first = false;
      this.keyStore.append(builder);
    }
    return first;
  }
}
