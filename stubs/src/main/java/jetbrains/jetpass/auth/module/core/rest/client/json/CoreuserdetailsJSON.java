// Stand-in for the sign-in server's client library: authentication module and user details types
package jetbrains.jetpass.auth.module.core.rest.client.json;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import jetbrains.jetpass.auth.module.core.rest.client.api.BaseCoreUserDetails;
import jetbrains.jetpass.rest.dto.DetailsJSON;
import jetbrains.jetpass.rest.dto.EmailJSON;
import jetbrains.jetpass.rest.dto.JabberJSON;
import jetbrains.jetpass.rest.dto.ServiceJSON;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type", defaultImpl = CoreuserdetailsJSON.class)
@JsonTypeName("coreuserdetails")
@XmlRootElement(name = "coreuserdetails")
@XmlAccessorType(XmlAccessType.FIELD)
public class CoreuserdetailsJSON extends DetailsJSON implements BaseCoreUserDetails {
  @XmlElement(name = "jabber")
  private JabberJSON jabber;
  @XmlElement(name = "password")
  private PasswordJSON password;
  @XmlElement(name = "originService")
  private ServiceJSON originService;

  public CoreuserdetailsJSON() {
  }

  @Nullable
  public JabberJSON getJabber() {
    return this.jabber;
  }

  @Nullable
  public PasswordJSON getPassword() {
    return this.password;
  }

  @Nullable
  public ServiceJSON getOriginService() {
    return this.originService;
  }

  @XmlTransient
  public void setJabber(@Nullable final JabberJSON jabber) {
    this.jabber = jabber;
  }

  @XmlTransient
  public void setPassword(@Nullable final PasswordJSON password) {
    this.password = password;
  }

  @XmlTransient
  public void setOriginService(@Nullable final ServiceJSON originService) {
    this.originService = originService;
  }

  /**
   * Sets the email contact from a plain address.
   */
  @XmlTransient
  public void setEmail(@Nullable final String email) {
    setEmail(email == null ? null : new EmailJSON(email));
  }

  /**
   * Sets the jabber contact from a plain account name.
   */
  @XmlTransient
  public void setJabber(@Nullable final String jabber) {
    JabberJSON contact = null;
    if (jabber != null) {
      contact = new JabberJSON();
      contact.setJabber(jabber);
    }
    setJabber(contact);
  }

  protected boolean appendFields(@NotNull final StringBuilder builder, boolean first) {
    first = super.appendFields(builder, first);
    if (this.jabber != null) {
      builder.append(first ? "" : ", ").append("\"jabber\": ");
      first = false;
      this.jabber.append(builder);
    }
    if (this.password != null) {
      builder.append(first ? "" : ", ").append("\"password\": ");
      first = false;
      this.password.append(builder);
    }
    if (this.originService != null) {
      builder.append(first ? "" : ", ").append("\"originService\": ");
      first = false;
      this.originService.append(builder);
    }
    return first;
  }
}
