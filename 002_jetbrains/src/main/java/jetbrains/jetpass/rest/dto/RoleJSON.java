/*
 * Transfers a Role with id, url, name, description and a list of permissions, bound by JAXB
 * through its fields. When copied from another Role, the permissions are kept only as id
 * references. The setters store lists as fresh copies. append writes the fields in order and lets
 * each PermissionJSON write itself inside a bracketed array.
 */
package jetbrains.jetpass.rest.dto;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import jetbrains.jetpass.api.security.Permission;
import jetbrains.jetpass.api.security.Role;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "role")
@XmlAccessorType(XmlAccessType.FIELD)
public class RoleJSON implements Role {
  @XmlElement(name = "id")
  private String id;
  @XmlElement(name = "url")
  private String url;
  @XmlElement(name = "name")
  private String name;
  @XmlElement(name = "description")
  private String description;
  /**
   * Null until setPermissions runs; after that it is always a list, possibly empty.
   */
  @XmlElement(name = "permissions")
  private List<PermissionJSON> permissions;

  public RoleJSON() {
  }

  public RoleJSON(@NotNull final Role that) {
    setId(that.getId());
    setName(that.getName());
    setDescription(that.getDescription());
    // When the source has permissions, each becomes a new PermissionJSON carrying only its id.
    // Source permissions p1 and p2 become two references with ids p1 and p2 and no other data.
    // When the source returns null, permissions stays null and is omitted from the text; url is
    // not copied either.
    if (that.getPermissions() != null) {
      final List<PermissionJSON> values = new ArrayList<PermissionJSON>();
      for (Permission it : that.getPermissions()) {
        final PermissionJSON reference = new PermissionJSON();
        reference.setId(it.getId());
        values.add(reference);
      }
      setPermissions(values);
    }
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

  @Nullable
  public String getDescription() {
    return this.description;
  }

  @Nullable
  public Iterable<PermissionJSON> getPermissions() {
    return this.permissions;
  }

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

  @XmlTransient
  public void setDescription(@Nullable final String description) {
    this.description = description;
  }

  /**
   * Copies the elements into a new ArrayList, so later changes to the caller's iterable do not
   * show here. A null argument yields an empty list rather than null.
   */
  @XmlTransient
  public void setPermissions(@Nullable final Iterable<PermissionJSON> permissions) {
    this.permissions = new ArrayList<PermissionJSON>();
    if (permissions != null) {
      for (PermissionJSON it : permissions) {
        this.permissions.add(it);
      }
    }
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
    // A null list is skipped, while an empty one still prints "permissions": [].
    if (this.permissions != null) {
      builder.append(first ? "" : ", ").append("\"permissions\": ");
      first = false;
      builder.append('[');
      for (int i = 0; i < this.permissions.size(); i++) {
        this.permissions.get(i).append(builder.append(i == 0 ? "" : ", "));
      }
      builder.append(']');
    }
    return first;
  }
}
