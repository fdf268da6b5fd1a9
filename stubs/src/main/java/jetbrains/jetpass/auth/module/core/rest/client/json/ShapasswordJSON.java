// Stand-in for the sign-in server's client library: authentication module and user details types
package jetbrains.jetpass.auth.module.core.rest.client.json;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type", defaultImpl = ShapasswordJSON.class)
@JsonTypeName("shapassword")
@XmlRootElement(name = "shapassword")
@XmlAccessorType(XmlAccessType.FIELD)
public class ShapasswordJSON extends PasswordJSON {
  @XmlElement(name = "hashedValue")
  private String hashedValue;

  public ShapasswordJSON() {
  }

  @Nullable
  public String getHashedValue() {
    return this.hashedValue;
  }

  @XmlTransient
  public void setHashedValue(@Nullable final String hashedValue) {
    this.hashedValue = hashedValue;
  }

  protected boolean appendFields(@NotNull final StringBuilder builder, boolean first) {
    first = super.appendFields(builder, first);
    if (this.hashedValue != null) {
      builder.append(first ? "" : ", ").append("\"hashedValue\": ");
      first = false;
      builder.append(this.hashedValue);
    }
    return first;
  }
}
