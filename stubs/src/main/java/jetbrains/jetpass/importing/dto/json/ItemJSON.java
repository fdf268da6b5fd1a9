// Stand-in for the sign-in server's client library: bulk import of users and groups
package jetbrains.jetpass.importing.dto.json;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "item")
@XmlAccessorType(XmlAccessType.FIELD)
public class ItemJSON {
  @XmlElement(name = "id")
  private String id;
  @XmlElement(name = "message")
  private MessageJSON message;

  public ItemJSON() {
  }

  @Nullable
  public String getId() {
    return this.id;
  }

  @Nullable
  public MessageJSON getMessage() {
    return this.message;
  }

  @XmlTransient
  public void setId(@Nullable final String id) {
    this.id = id;
  }

  @XmlTransient
  public void setMessage(@Nullable final MessageJSON message) {
    this.message = message;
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
    if (this.id != null) {
      builder.append(first ? "" : ", ").append("\"id\": ");
      first = false;
      builder.append(this.id);
    }
    if (this.message != null) {
      builder.append(first ? "" : ", ").append("\"message\": ");
      first = false;
      this.message.append(builder);
    }
    return first;
  }
}
