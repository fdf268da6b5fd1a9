/*
 * Describes a permission in a bindable form that implements Permission: id, key, url, name,
 * description, a global flag, entity type, operation and owning service. The copy constructor
 * flattens the source and keeps the service only as an id reference, not a full copy. toString
 * goes through append, which wraps the output of appendFields in braces. appendFields writes the
 * non-null fields in declaration order and passes the nested service to ServiceJSON.append.
 */
package jetbrains.jetpass.rest.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import jetbrains.jetpass.api.security.Permission;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "permission")
@XmlAccessorType(XmlAccessType.FIELD)
public class PermissionJSON implements Permission {
  @XmlElement(name = "id")
  private String id;
  @XmlElement(name = "key")
  private String key;
  @XmlElement(name = "url")
  private String url;
  @XmlElement(name = "name")
  private String name;
  @XmlElement(name = "description")
  private String description;
  @XmlElement(name = "global")
  private Boolean global;
  @XmlElement(name = "entityType")
  private String entityType;
  @XmlElement(name = "operation")
  private String operation;
  /**
   * Holds the owning service as a ServiceJSON; the copy constructor fills it with an instance that
   * carries only the id.
   */
  @XmlElement(name = "service")
  private ServiceJSON service;

  public PermissionJSON() {
  }

  /**
   * url is not read from the source, so it stays null unless setUrl is called afterwards.
   */
  public PermissionJSON(@NotNull final Permission that) {
    setId(that.getId());
    setKey(that.getKey());
    setName(that.getName());
    setDescription(that.getDescription());
    setGlobal(that.isGlobal());
    setEntityType(that.getEntityType());
    setOperation(that.getOperation());
    // Builds a bare ServiceJSON that carries only the service id, so none of the service's other
    // values are copied into this object.
    if (that.getService() != null) {
      final ServiceJSON reference = new ServiceJSON();
      reference.setId(that.getService().getId());
      setService(reference);
    }
  }

  @Nullable
  public String getId() {
    return this.id;
  }

  @Nullable
  public String getKey() {
    return this.key;
  }

  @Nullable
  public String getUrl() {
    return this.url;
  }

  @Nullable
  public String getName() {
    return this.name;
  }

  @Nullable
  public String getDescription() {
    return this.description;
  }

  /**
   * Returns the boxed flag, where null means no value was given. Unboxing a null flag throws
   * NullPointerException.
   */
  @Nullable
  public Boolean isGlobal() {
    return this.global;
  }

  @Nullable
  public String getEntityType() {
    return this.entityType;
  }

  @Nullable
  public String getOperation() {
    return this.operation;
  }

  @Nullable
  public ServiceJSON getService() {
    return this.service;
  }

  @XmlTransient
  public void setId(@Nullable final String id) {
    this.id = id;
  }

  @XmlTransient
  public void setKey(@Nullable final String key) {
    this.key = key;
  }

  @XmlTransient
  public void setUrl(@Nullable final String url) {
    this.url = url;
  }

  @XmlTransient
  public void setName(@Nullable final String name) {
    this.name = name;
  }

  @XmlTransient
  public void setDescription(@Nullable final String description) {
    this.description = description;
  }

  @XmlTransient
  public void setGlobal(@Nullable final Boolean global) {
    this.global = global;
  }

  @XmlTransient
  public void setEntityType(@Nullable final String entityType) {
    this.entityType = entityType;
  }

  @XmlTransient
  public void setOperation(@Nullable final String operation) {
    this.operation = operation;
  }

  @XmlTransient
  public void setService(@Nullable final ServiceJSON service) {
    this.service = service;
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
   * Each field that is present adds "name": value, with ", " before every field but the first, and
   * global prints as true or false. For a permission with only id p1 and global false set, append
   * gives {"id": p1, "global": false}.
   */
  protected boolean appendFields(@NotNull final StringBuilder builder, boolean first) {
    if (this.id != null) {
      builder.append(first ? "" : ", ").append("\"id\": ");
      first = false;
      builder.append(this.id);
    }
    if (this.key != null) {
      builder.append(first ? "" : ", ").append("\"key\": ");
      first = false;
      builder.append(this.key);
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
    if (this.description != null) {
      builder.append(first ? "" : ", ").append("\"description\": ");
      first = false;
      builder.append(this.description);
    }
    if (this.global != null) {
      builder.append(first ? "" : ", ").append("\"global\": ");
      first = false;
      builder.append(this.global);
    }
    if (this.entityType != null) {
      builder.append(first ? "" : ", ").append("\"entityType\": ");
      first = false;
      builder.append(this.entityType);
    }
    if (this.operation != null) {
      builder.append(first ? "" : ", ").append("\"operation\": ");
      first = false;
      builder.append(this.operation);
    }
    // ServiceJSON.append renders the service, so a copy made by the constructor shows only what
    // its id-only ServiceJSON holds.
    if (this.service != null) {
      builder.append(first ? "" : ", ").append("\"service\": ");
      first = false;
      this.service.append(builder);
    }
    return first;
  }
}
