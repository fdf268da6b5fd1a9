/*
 * Holds one cached permission: a global flag, the permission, and the projects and resources it
 * covers. The list getters expose the lists as Iterable, and the list setters copy their input
 * into fresh ArrayLists. append writes the non-null parts in a fixed order, with each nested
 * object writing itself through its own append.
 */
package jetbrains.jetpass.rest.dto;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "cachedPermission")
@XmlAccessorType(XmlAccessType.FIELD)
public class CachedPermissionJSON {
  @XmlElement(name = "global")
  private Boolean global;
  @XmlElement(name = "permission")
  private PermissionJSON permission;
  /**
   * Null until a setter or JAXB fills it. After setProjects it is never null, even for a null
   * argument.
   */
  @XmlElement(name = "projects")
  private List<ProjectJSON> projects;
  @XmlElement(name = "resources")
  private List<ResourceJSON> resources;

  public CachedPermissionJSON() {
  }

  @Nullable
  public Boolean isGlobal() {
    return this.global;
  }

  @Nullable
  public PermissionJSON getPermission() {
    return this.permission;
  }

  /**
   * Returns the stored list itself, typed as Iterable. It is null if nothing has been set.
   */
  @Nullable
  public Iterable<ProjectJSON> getProjects() {
    return this.projects;
  }

  @Nullable
  public Iterable<ResourceJSON> getResources() {
    return this.resources;
  }

  @XmlTransient
  public void setGlobal(@Nullable final Boolean global) {
    this.global = global;
  }

  @XmlTransient
  public void setPermission(@Nullable final PermissionJSON permission) {
    this.permission = permission;
  }

  /**
   * Copies the elements into a new list, so later changes to the argument do not show here. A null
   * argument gives an empty list rather than null, so append then writes "projects": [] instead of
   * leaving the field out.
   */
  @XmlTransient
  public void setProjects(@Nullable final Iterable<ProjectJSON> projects) {
    this.projects = new ArrayList<ProjectJSON>();
    if (projects != null) {
      for (ProjectJSON it : projects) {
        this.projects.add(it);
      }
    }
  }

  @XmlTransient
  public void setResources(@Nullable final Iterable<ResourceJSON> resources) {
    // Same rule as setProjects: copy into a new list, and an empty list for null.
    this.resources = new ArrayList<ResourceJSON>();
    if (resources != null) {
      for (ResourceJSON it : resources) {
        this.resources.add(it);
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

  /**
   * Order is fixed: global, permission, projects, resources. Lists are written even when empty, as
   * [].
   */
  protected boolean appendFields(@NotNull final StringBuilder builder, boolean first) {
    if (this.global != null) {
      builder.append(first ? "" : ", ").append("\"global\": ");
      first = false;
      builder.append(this.global);
    }
    if (this.permission != null) {
      builder.append(first ? "" : ", ").append("\"permission\": ");
      first = false;
      this.permission.append(builder);
    }
    if (this.projects != null) {
      builder.append(first ? "" : ", ").append("\"projects\": ");
      first = false;
      builder.append('[');
      // Every element except the first gets a ", " prefix before its own append runs. Two projects
      // give [p1, p2], where each pN is that project's append output.
      for (int i = 0; i < this.projects.size(); i++) {
        this.projects.get(i).append(builder.append(i == 0 ? "" : ", "));
      }
      builder.append(']');
    }
    if (this.resources != null) {
      builder.append(first ? "" : ", ").append("\"resources\": ");
      first = false;
      builder.append('[');
      for (int i = 0; i < this.resources.size(); i++) {
        this.resources.get(i).append(builder.append(i == 0 ? "" : ", "));
      }
      builder.append(']');
    }
    return first;
  }
}
