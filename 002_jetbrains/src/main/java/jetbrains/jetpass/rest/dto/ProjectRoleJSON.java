/*
 * Links a role to a project under its own id, in a bindable form that implements ProjectRole. Both
 * links are held as RoleJSON and ProjectJSON objects, but the copy constructor fills them with ids
 * only. The text form from toString and append therefore shows just those references.
 */
package jetbrains.jetpass.rest.dto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import jetbrains.jetpass.api.security.ProjectRole;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "projectRole")
@XmlAccessorType(XmlAccessType.FIELD)
public class ProjectRoleJSON implements ProjectRole {
  @XmlElement(name = "id")
  private String id;
  @XmlElement(name = "role")
  private RoleJSON role;
  @XmlElement(name = "project")
  private ProjectJSON project;

  public ProjectRoleJSON() {
  }

  /**
   * Each link that is present becomes a new object with only setId called on it. A missing role or
   * project leaves that field null, and it is left out of the output.
   */
  public ProjectRoleJSON(@NotNull final ProjectRole that) {
    setId(that.getId());
    if (that.getRole() != null) {
      final RoleJSON reference = new RoleJSON();
      reference.setId(that.getRole().getId());
      setRole(reference);
    }
    if (that.getProject() != null) {
      final ProjectJSON reference = new ProjectJSON();
      reference.setId(that.getProject().getId());
      setProject(reference);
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
  public ProjectJSON getProject() {
    return this.project;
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
  public void setProject(@Nullable final ProjectJSON project) {
    this.project = project;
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
    if (this.role != null) {
      builder.append(first ? "" : ", ").append("\"role\": ");
      first = false;
      this.role.append(builder);
    }
    // ProjectJSON.append writes only the fields that are set, so an id-only project built by the
    // copy constructor prints as {"id": value}.
    if (this.project != null) {
      builder.append(first ? "" : ", ").append("\"project\": ");
      first = false;
      this.project.append(builder);
    }
    return first;
  }
}
