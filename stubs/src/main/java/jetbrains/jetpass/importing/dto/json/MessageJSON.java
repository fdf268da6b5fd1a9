// Stand-in for the sign-in server's client library: bulk import of users and groups
package jetbrains.jetpass.importing.dto.json;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "message")
@XmlAccessorType(XmlAccessType.FIELD)
public class MessageJSON {
  @XmlElement(name = "type")
  private String type;
  @XmlElement(name = "value")
  private String value;

  public MessageJSON() {
  }

  @Nullable
  public String getType() {
    return this.type;
  }

  @Nullable
  public String getValue() {
    return this.value;
  }

  @XmlTransient
  public void setType(@Nullable final String type) {
    this.type = type;
  }

  @XmlTransient
  public void setValue(@Nullable final String value) {
    this.value = value;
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
    if (this.type != null) {
      builder.append(first ? "" : ", ").append("\"type\": ");
      first = false;
      builder.append(this.type);
    }
    if (this.value != null) {
      builder.append(first ? "" : ", ").append("\"value\": ");
      first = false;
      builder.append(this.value);
    }
    return first;
  }
}
