/*
 * Holds a settings record's id, url and name as a data object that JAXB binds through its fields
 * and Jackson reads and writes as a polymorphic type, and renders itself as text. The copy
 * constructor fills the id and name through the setters from any Settings source. toString starts
 * a fresh builder and calls append, which wraps appendFields in braces. Subclasses override
 * appendFields, call this version first, and continue the same comma-separated list using the flag
 * it returns.
 */
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import jetbrains.jetpass.api.settings.Settings;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Jackson writes and reads a "type" property whose value "settings" selects this class; input
 * without that property also decodes to this class.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type", defaultImpl = SettingsJSON.class)
@JsonTypeName("settings")
@XmlRootElement(name = "settings")
@XmlAccessorType(XmlAccessType.FIELD)
public class SettingsJSON implements Settings {
  @XmlElement(name = "id")
  private String id;
  @XmlElement(name = "url")
  private String url;
  @XmlElement(name = "name")
  private String name;

  public SettingsJSON() {
  }

  public SettingsJSON(@NotNull final Settings that) {
    setId(that.getId());
    setName(that.getName());
  }

  @Nullable
  public String getId() {
    return this.id;
  }

  @Nullable
  public String getUrl() {
    return this.url;
  }

  @Nullable
  public String getName() {
    return this.name;
  }

  /**
   * The setters are marked XmlTransient so that, with field access, JAXB binds only the annotated
   * fields.
   */
  @XmlTransient
  public void setId(@Nullable final String id) {
    this.id = id;
  }

  @XmlTransient
  public void setUrl(@Nullable final String url) {
    this.url = url;
  }

  @XmlTransient
  public void setName(@Nullable final String name) {
    this.name = name;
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
   * Writes each non-null field as "name": value and puts ", " before every field except the first
   * one written. first is true when nothing precedes this call, and the return value stays true
   * only if nothing was written. Example: id "7", url null and name "Mail" give "id": 7, "name":
   * Mail and return false.
   */
  protected boolean appendFields(@NotNull final StringBuilder builder, boolean first) {
    if (this.id != null) {
      builder.append(first ? "" : ", ").append("\"id\": ");
      first = false;
      builder.append(this.id);
    }
    if (this.url != null) {
      builder.append(first ? "" : ", ").append("\"url\": ");
      first = false;
      builder.append(this.url);
    }
    if (this.name != null) {
      builder.append(first ? "" : ", ").append("\"name\": ");
      first = false;
      builder.append(this.name);
    }
    return first;
  }
}
