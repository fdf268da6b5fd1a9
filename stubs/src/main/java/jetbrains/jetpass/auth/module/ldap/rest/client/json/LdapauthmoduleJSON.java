// Stand-in for the sign-in server's client library: authentication module and user details types
package jetbrains.jetpass.auth.module.ldap.rest.client.json;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import jetbrains.jetpass.auth.module.ldap.rest.client.api.LdapAuthModule;
import jetbrains.jetpass.auth.module.rest.client.json.ExternalpasswordauthmoduleJSON;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type", defaultImpl = LdapauthmoduleJSON.class)
@JsonTypeName("ldapauthmodule")
@XmlRootElement(name = "ldapauthmodule")
@XmlAccessorType(XmlAccessType.FIELD)
public class LdapauthmoduleJSON extends ExternalpasswordauthmoduleJSON implements LdapAuthModule {
  @XmlElement(name = "filter")
  private String filter;
  @XmlElement(name = "formatDN")
  private String formatDN;

  public LdapauthmoduleJSON() {
  }

  @Nullable
  public String getFilter() {
    return this.filter;
  }

  @Nullable
  public String getFormatDN() {
    return this.formatDN;
  }

  @XmlTransient
  public void setFilter(@Nullable final String filter) {
    this.filter = filter;
  }

  @XmlTransient
  public void setFormatDN(@Nullable final String formatDN) {
    this.formatDN = formatDN;
  }

  protected boolean appendFields(@NotNull final StringBuilder builder, boolean first) {
    first = super.appendFields(builder, first);
    if (this.filter != null) {
      builder.append(first ? "" : ", ").append("\"filter\": ");
      first = false;
      builder.append(this.filter);
    }
    if (this.formatDN != null) {
      builder.append(first ? "" : ", ").append("\"formatDN\": ");
      first = false;
      builder.append(this.formatDN);
    }
    return first;
  }
}
