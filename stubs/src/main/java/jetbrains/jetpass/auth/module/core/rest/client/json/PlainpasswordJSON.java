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

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type", defaultImpl = PlainpasswordJSON.class)
@JsonTypeName("plainpassword")
@XmlRootElement(name = "plainpassword")
@XmlAccessorType(XmlAccessType.FIELD)
public class PlainpasswordJSON extends PasswordJSON {
  @XmlElement(name = "value")
  private String value;

  public PlainpasswordJSON() {
  }

  @Nullable
  public String getValue() {
    return this.value;
  }

  @XmlTransient
  public void setValue(@Nullable final String value) {
    this.value = value;
  }

  protected boolean appendFields(@NotNull final StringBuilder builder, boolean first) {
    first = super.appendFields(builder, first);
    if (this.value != null) {
      builder.append(first ? "" : ", ").append("\"value\": ");
      first = false;
      builder.append(this.value);
    }
    return first;
  }
}
