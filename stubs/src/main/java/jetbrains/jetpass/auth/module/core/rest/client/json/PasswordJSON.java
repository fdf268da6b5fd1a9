// Stand-in for the sign-in server's client library: authentication module and user details types
package jetbrains.jetpass.auth.module.core.rest.client.json;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import jetbrains.jetpass.auth.module.core.rest.client.api.Password;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type", defaultImpl = PasswordJSON.class)
@JsonTypeName("password")
@XmlRootElement(name = "password")
@XmlAccessorType(XmlAccessType.FIELD)
public class PasswordJSON implements Password {
  @XmlElement(name = "oldValue")
  private String oldValue;

  public PasswordJSON() {
  }

  @Nullable
  public String getOldValue() {
    return this.oldValue;
  }

  @XmlTransient
  public void setOldValue(@Nullable final String oldValue) {
    this.oldValue = oldValue;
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

  protected boolean appendFields(@NotNull final StringBuilder builder, boolean first) {
    if (this.oldValue != null) {
      builder.append(first ? "" : ", ").append("\"oldValue\": ");
      first = false;
      builder.append(this.oldValue);
    }
    return first;
  }
}
