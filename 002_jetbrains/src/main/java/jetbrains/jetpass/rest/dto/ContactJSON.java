package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import jetbrains.jetpass.api.authority.profile.Contact;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base contact holding only a verified flag, mapped for JAXB and Jackson. It is named "contact",
 * and a missing Jackson "type" property falls back to this class. The copy constructor takes the
 * flag from any Contact. Subclasses add their own value after verified by calling appendFields
 * first.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type", defaultImpl = ContactJSON.class)
@JsonTypeName("contact")
@XmlRootElement(name = "contact")
@XmlAccessorType(XmlAccessType.FIELD)
public class ContactJSON implements Contact {
  @XmlElement(name = "verified")
  private Boolean verified;

  public ContactJSON() {
  }

  public ContactJSON(@NotNull final Contact that) {
    setVerified(that.isVerified());
  }

  /**
   * Null means the flag was never set, and appendFields then leaves it out.
   */
  @Nullable
  public Boolean isVerified() {
    return this.verified;
  }

  @XmlTransient
  public void setVerified(@Nullable final Boolean verified) {
    this.verified = verified;
  }

  @Override
  public String toString() {
    return append(new StringBuilder()).toString();
  }

  @NotNull
  public StringBuilder append(@NotNull final StringBuilder builder) {
    builder.append('{');
    appendFields(builder, true);
    builder.append('}');
    return builder;
  }

  /**
   * Because verified is written first, subclass output starts with it. Example: an EmailJSON with
   * verified true and email x gives {"verified": true, "email": x}.
   */
  protected boolean appendFields(@NotNull final StringBuilder builder, boolean first) {
    if (this.verified != null) {
      builder.append(first ? "" : ", ").append("\"verified\": ");
      first = false;
      builder.append(this.verified);
    }
    return first;
  }
}
