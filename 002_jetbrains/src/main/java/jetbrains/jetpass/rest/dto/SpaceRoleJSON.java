/*
 * Links a role to a space under its own id. Building from a SpaceRole copies the id and replaces
 * the role and the space with a new RoleJSON and a new SpaceJSON that each hold only the source's
 * id. The text form lists the id and then the nested role and space, each rendered through its own
 * append method inside this object's braces. Fields that are null are left out.
 */
package jetbrains.jetpass.rest.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import jetbrains.jetpass.api.security.SpaceRole;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "spaceRole")
@XmlAccessorType(XmlAccessType.FIELD)
public class SpaceRoleJSON implements SpaceRole {
  @XmlElement(name = "id")
  private String id;
  /**
   * role and space are full DTO objects, but when built by the copy constructor they hold only an
   * id.
   */
  @XmlElement(name = "role")
  private RoleJSON role;
  @XmlElement(name = "space")
  private SpaceJSON space;

  public SpaceRoleJSON() {
  }

  /**
   * Only ids are copied from the linked role and space, so the source's nested objects are never
   * walked. A null role or space on the source leaves the matching field null.
   */
  public SpaceRoleJSON(@NotNull final SpaceRole that) {
    setId(that.getId());
    if (that.getRole() != null) {
      final RoleJSON reference = new RoleJSON();
      reference.setId(that.getRole().getId());
      setRole(reference);
    }
    if (that.getSpace() != null) {
      final SpaceJSON reference = new SpaceJSON();
      reference.setId(that.getSpace().getId());
      setSpace(reference);
    }
  }

  @Nullable
  public String getId() {
    return this.id;
  }

  @Nullable
  public RoleJSON getRole() {
    return this.role;
  }

  @Nullable
  public SpaceJSON getSpace() {
    return this.space;
  }

  @XmlTransient
  public void setId(@Nullable final String id) {
    this.id = id;
  }

  @XmlTransient
  public void setRole(@Nullable final RoleJSON role) {
    this.role = role;
  }

  @XmlTransient
  public void setSpace(@Nullable final SpaceJSON space) {
    this.space = space;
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
   * Nested values are written through their own append methods, so a copied instance prints as id,
   * then role and space, each in its own braces holding just its id, for example "role": {...},
   * "space": {...}.
   */
  protected boolean appendFields(@NotNull final StringBuilder builder, boolean first) {
    if (this.id != null) {
      builder.append(first ? "" : ", ").append("\"id\": ");
      first = false;
      builder.append(this.id);
    }
    if (this.role != null) {
      builder.append(first ? "" : ", ").append("\"role\": ");
      first = false;
      this.role.append(builder);
    }
    if (this.space != null) {
      builder.append(first ? "" : ", ").append("\"space\": ");
      first = false;
      this.space.append(builder);
    }
    return first;
  }
}
