/*
 * Transfers a ServiceAPI with four optional strings, id, name, type and description, bound by JAXB
 * through its fields. The copy constructor reads each value straight from another ServiceAPI.
 * append writes the set fields into a shared builder so ServiceJSON can nest each API inside its
 * apis array.
 */
package jetbrains.jetpass.rest.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import jetbrains.jetpass.api.ServiceAPI;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "serviceApi")
@XmlAccessorType(XmlAccessType.FIELD)
public class ServiceApiJSON implements ServiceAPI {
  @XmlElement(name = "id")
  private String id;
  @XmlElement(name = "name")
  private String name;
  @XmlElement(name = "type")
  private String type;
  @XmlElement(name = "description")
  private String description;

  public ServiceApiJSON() {
  }

  /**
   * Copies all four fields, including nulls; a null on the source yields a null here that
   * appendFields omits.
   */
  public ServiceApiJSON(@NotNull final ServiceAPI that) {
    setId(that.getId());
    setName(that.getName());
    setType(that.getType());
    setDescription(that.getDescription());
  }

  @Nullable
  public String getId() {
    return this.id;
  }

  @Nullable
  public String getName() {
    return this.name;
  }

  @Nullable
  public String getType() {
    return this.type;
  }

  @Nullable
  public String getDescription() {
    return this.description;
  }

  @XmlTransient
  public void setId(@Nullable final String id) {
    this.id = id;
  }

  @XmlTransient
  public void setName(@Nullable final String name) {
    this.name = name;
  }

  @XmlTransient
  public void setType(@Nullable final String type) {
    this.type = type;
  }

  @XmlTransient
  public void setDescription(@Nullable final String description) {
    this.description = description;
  }

  /**
   * Delegates to append with a fresh builder, giving the same text that appears when this API is
   * nested in a ServiceJSON.
   */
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
   * Writes only non-null fields, in declaration order. An instance with every field null
   * contributes nothing, so append outputs {}.
   */
  protected boolean appendFields(@NotNull final StringBuilder builder, boolean first) {
    if (this.id != null) {
      builder.append(first ? "" : ", ").append("\"id\": ");
      first = false;
      builder.append(this.id);
    }
    if (this.name != null) {
      builder.append(first ? "" : ", ").append("\"name\": ");
      first = false;
      builder.append(this.name);
    }
    if (this.type != null) {
      builder.append(first ? "" : ", ").append("\"type\": ");
      first = false;
      builder.append(this.type);
    }
    if (this.description != null) {
      builder.append(first ? "" : ", ").append("\"description\": ");
      first = false;
      builder.append(this.description);
    }
    return first;
  }
}
