/*
 * Represents a user group with its descriptive fields, three flags, space roles, project roles,
 * members, parent, subgroups and the space or project it belongs to. The copy constructor decides
 * how deep each link goes: space roles and project roles are converted through their own copy
 * constructors, while users, parent, subgroups, space and project become new objects that hold
 * only an id. Every list setter stores a new ArrayList. appendFields walks the fields in
 * declaration order, rendering lists in brackets and nested objects through their own append
 * methods, all inside the braces that append adds.
 */
package jetbrains.jetpass.rest.dto;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import jetbrains.jetpass.api.authority.User;
import jetbrains.jetpass.api.authority.UserGroup;
import jetbrains.jetpass.api.security.ProjectRole;
import jetbrains.jetpass.api.security.SpaceRole;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "userGroup")
@XmlAccessorType(XmlAccessType.FIELD)
public class UserGroupJSON implements UserGroup {
  @XmlElement(name = "id")
  private String id;
  @XmlElement(name = "url")
  private String url;
  @XmlElement(name = "name")
  private String name;
  @XmlElement(name = "description")
  private String description;
  @XmlElement(name = "iconUrl")
  private String iconUrl;
  /**
   * The Boolean wrappers allow null, meaning unset; appendFields prints a flag only when it is
   * non-null.
   */
  @XmlElement(name = "autoJoin")
  private Boolean autoJoin;
  @XmlElement(name = "implicit")
  private Boolean implicit;
  @XmlElement(name = "queriedSingleton")
  private Boolean queriedSingleton;
  /**
   * Lists are held as List so appendFields can index them; each stays null until its setter runs.
   */
  @XmlElement(name = "roles")
  private List<SpaceRoleJSON> roles;
  @XmlElement(name = "projectRoles")
  private List<ProjectRoleJSON> projectRoles;
  @XmlElement(name = "users")
  private List<UserJSON> users;
  /**
   * parent and subgroups have this same type, so rendering a group renders these nested groups
   * through the same append method.
   */
  @XmlElement(name = "parent")
  private UserGroupJSON parent;
  @XmlElement(name = "subgroups")
  private List<UserGroupJSON> subgroups;
  @XmlElement(name = "space")
  private SpaceJSON space;
  @XmlElement(name = "project")
  private ProjectJSON project;

  public UserGroupJSON() {
  }

  /**
   * Copies the id, name, description, icon URL and autoJoin flag directly, then converts each
   * linked collection or object. A link that is null on the source leaves the field null, so it is
   * left out of the text form.
   */
  public UserGroupJSON(@NotNull final UserGroup that) {
    setId(that.getId());
    setName(that.getName());
    setDescription(that.getDescription());
    setIconUrl(that.getIconUrl());
    setAutoJoin(that.isAutoJoin());
    // Each SpaceRole goes through SpaceRoleJSON(SpaceRole), which itself reduces the role and
    // space to id-only references, so a role entry carries its own id plus two nested ids.
    if (that.getRoles() != null) {
      final List<SpaceRoleJSON> values = new ArrayList<SpaceRoleJSON>();
      for (SpaceRole it : that.getRoles()) {
        values.add(new SpaceRoleJSON(it));
      }
      setRoles(values);
    }
    // Project roles are converted by the ProjectRoleJSON constructor that takes a ProjectRole, one
    // new object per source entry.
    if (that.getProjectRoles() != null) {
      final List<ProjectRoleJSON> values = new ArrayList<ProjectRoleJSON>();
      for (ProjectRole it : that.getProjectRoles()) {
        values.add(new ProjectRoleJSON(it));
      }
      setProjectRoles(values);
    }
    // Members are reduced to new UserJSON objects that hold only the user's id, so user details
    // are not copied here.
    if (that.getUsers() != null) {
      final List<UserJSON> values = new ArrayList<UserJSON>();
      for (User it : that.getUsers()) {
        final UserJSON reference = new UserJSON();
        reference.setId(it.getId());
        values.add(reference);
      }
      setUsers(values);
    }
    // The parent is reduced to an id-only UserGroupJSON. Because of this, a group built here nests
    // only one level of parent and subgroup ids instead of the whole tree.
    if (that.getParent() != null) {
      final UserGroupJSON reference = new UserGroupJSON();
      reference.setId(that.getParent().getId());
      setParent(reference);
    }
    // Subgroups are reduced to id-only UserGroupJSON objects in the source's iteration order.
    if (that.getSubgroups() != null) {
      final List<UserGroupJSON> values = new ArrayList<UserGroupJSON>();
      for (UserGroup it : that.getSubgroups()) {
        final UserGroupJSON reference = new UserGroupJSON();
        reference.setId(it.getId());
        values.add(reference);
      }
      setSubgroups(values);
    }
    // Space and project are each reduced to a new object that carries only the id.
    if (that.getSpace() != null) {
      final SpaceJSON reference = new SpaceJSON();
      reference.setId(that.getSpace().getId());
      setSpace(reference);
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
  public String getIconUrl() {
    return this.iconUrl;
  }

  @Nullable
  public Boolean isAutoJoin() {
    return this.autoJoin;
  }

  @Nullable
  public Boolean isImplicit() {
    return this.implicit;
  }

  @Nullable
  public Boolean isQueriedSingleton() {
    return this.queriedSingleton;
  }

  /**
   * The collection getters return the internal lists themselves, typed as Iterable.
   */
  @Nullable
  public Iterable<SpaceRoleJSON> getRoles() {
    return this.roles;
  }

  @Nullable
  public Iterable<ProjectRoleJSON> getProjectRoles() {
    return this.projectRoles;
  }

  @Nullable
  public Iterable<UserJSON> getUsers() {
    return this.users;
  }

  @Nullable
  public UserGroupJSON getParent() {
    return this.parent;
  }

  @Nullable
  public Iterable<UserGroupJSON> getSubgroups() {
    return this.subgroups;
  }

  @Nullable
  public SpaceJSON getSpace() {
    return this.space;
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
  public void setIconUrl(@Nullable final String iconUrl) {
    this.iconUrl = iconUrl;
  }

  @XmlTransient
  public void setAutoJoin(@Nullable final Boolean autoJoin) {
    this.autoJoin = autoJoin;
  }

  @XmlTransient
  public void setImplicit(@Nullable final Boolean implicit) {
    this.implicit = implicit;
  }

  @XmlTransient
  public void setQueriedSingleton(@Nullable final Boolean queriedSingleton) {
    this.queriedSingleton = queriedSingleton;
  }

  /**
   * A null argument stores an empty list rather than null, so after this call appendFields prints
   * "roles": []. The other list setters follow the same rule, and their elements are shared with
   * the caller, not copied.
   */
  @XmlTransient
  public void setRoles(@Nullable final Iterable<SpaceRoleJSON> roles) {
    this.roles = new ArrayList<SpaceRoleJSON>();
    if (roles != null) {
      for (SpaceRoleJSON it : roles) {
        this.roles.add(it);
      }
    }
  }

  @XmlTransient
  public void setProjectRoles(@Nullable final Iterable<ProjectRoleJSON> projectRoles) {
    this.projectRoles = new ArrayList<ProjectRoleJSON>();
    if (projectRoles != null) {
      for (ProjectRoleJSON it : projectRoles) {
        this.projectRoles.add(it);
      }
    }
  }

  @XmlTransient
  public void setUsers(@Nullable final Iterable<UserJSON> users) {
    this.users = new ArrayList<UserJSON>();
    if (users != null) {
      for (UserJSON it : users) {
        this.users.add(it);
      }
    }
  }

  @XmlTransient
  public void setParent(@Nullable final UserGroupJSON parent) {
    this.parent = parent;
  }

  @XmlTransient
  public void setSubgroups(@Nullable final Iterable<UserGroupJSON> subgroups) {
    this.subgroups = new ArrayList<UserGroupJSON>();
    if (subgroups != null) {
      for (UserGroupJSON it : subgroups) {
        this.subgroups.add(it);
      }
    }
  }

  @XmlTransient
  public void setSpace(@Nullable final SpaceJSON space) {
    this.space = space;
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

  /**
   * Writes each non-null field as "name": value in declaration order, with ", " before every field
   * but the first one written. Example: id "g1", name "Dev" and an empty roles list give "id": g1,
   * "name": Dev, "roles": [].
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
    if (this.description != null) {
      builder.append(first ? "" : ", ").append("\"description\": ");
      first = false;
      builder.append(this.description);
    }
    if (this.iconUrl != null) {
      builder.append(first ? "" : ", ").append("\"iconUrl\": ");
      first = false;
      builder.append(this.iconUrl);
    }
    if (this.autoJoin != null) {
      builder.append(first ? "" : ", ").append("\"autoJoin\": ");
      first = false;
      builder.append(this.autoJoin);
    }
    if (this.implicit != null) {
      builder.append(first ? "" : ", ").append("\"implicit\": ");
      first = false;
      builder.append(this.implicit);
    }
    if (this.queriedSingleton != null) {
      builder.append(first ? "" : ", ").append("\"queriedSingleton\": ");
      first = false;
      builder.append(this.queriedSingleton);
    }
    if (this.roles != null) {
      builder.append(first ? "" : ", ").append("\"roles\": ");
      first = false;
      builder.append('[');
      // Index 0 gets no separator and each later element gets ", " before its brace-wrapped form.
      // Example: two space roles print as [ first, second ].
      for (int i = 0; i < this.roles.size(); i++) {
        this.roles.get(i).append(builder.append(i == 0 ? "" : ", "));
      }
      builder.append(']');
    }
    if (this.projectRoles != null) {
      builder.append(first ? "" : ", ").append("\"projectRoles\": ");
      first = false;
      builder.append('[');
      for (int i = 0; i < this.projectRoles.size(); i++) {
        this.projectRoles.get(i).append(builder.append(i == 0 ? "" : ", "));
      }
      builder.append(']');
    }
    if (this.users != null) {
      builder.append(first ? "" : ", ").append("\"users\": ");
      first = false;
      builder.append('[');
      for (int i = 0; i < this.users.size(); i++) {
        this.users.get(i).append(builder.append(i == 0 ? "" : ", "));
      }
      builder.append(']');
    }
    // The parent prints through its own append, so every group reachable through parent and
    // subgroups adds its own nested braces to the output.
    if (this.parent != null) {
      builder.append(first ? "" : ", ").append("\"parent\": ");
      first = false;
      this.parent.append(builder);
    }
    if (this.subgroups != null) {
      builder.append(first ? "" : ", ").append("\"subgroups\": ");
      first = false;
      builder.append('[');
      for (int i = 0; i < this.subgroups.size(); i++) {
        this.subgroups.get(i).append(builder.append(i == 0 ? "" : ", "));
      }
      builder.append(']');
    }
    if (this.space != null) {
      builder.append(first ? "" : ", ").append("\"space\": ");
      first = false;
      this.space.append(builder);
    }
    if (this.project != null) {
      builder.append(first ? "" : ", ").append("\"project\": ");
      first = false;
      this.project.append(builder);
    }
    return first;
  }
}
