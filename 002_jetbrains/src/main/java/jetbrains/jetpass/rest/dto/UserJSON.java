/*
 * Data-transfer form of a user that JAXB binds through its fields. The field-access setting and
 * the @XmlTransient setters mean that only the fields are mapped. The copying constructor turns
 * any User into this form: plain values are taken as they are, while the avatar, profile, roles,
 * project roles, details and VCS user names are wrapped in their own JSON copies. Groups are
 * reduced to references that carry only an id. The list setters always build a fresh ArrayList, so
 * the object never keeps the caller's collection itself, though it shares its elements. toString
 * and append render the non-null fields as brace-enclosed JSON-like text, and nested objects
 * render through their own append.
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
import jetbrains.jetpass.api.authority.VCSUserName;
import jetbrains.jetpass.api.authority.details.UserDetails;
import jetbrains.jetpass.api.security.ProjectRole;
import jetbrains.jetpass.api.security.SpaceRole;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "user")
@XmlAccessorType(XmlAccessType.FIELD)
public class UserJSON implements User {
  /**
   * Every field is optional. A null field is left out of toString's text, so only the values
   * actually set are printed.
   */
  @XmlElement(name = "id")
  private String id;
  @XmlElement(name = "login")
  private String login;
  @XmlElement(name = "url")
  private String url;
  @XmlElement(name = "name")
  private String name;
  @XmlElement(name = "banned")
  private Boolean banned;
  /**
   * Unlike the other collections, this one is typed as List both here and in its getter, which
   * returns this list itself rather than a copy.
   */
  @XmlElement(name = "aliasIds")
  private List<String> aliasIds;
  @XmlElement(name = "avatar")
  private AvatarJSON avatar;
  @XmlElement(name = "profile")
  private ProfileJSON profile;
  @XmlElement(name = "contacts")
  private List<ContactJSON> contacts;
  @XmlElement(name = "roles")
  private List<SpaceRoleJSON> roles;
  @XmlElement(name = "projectRoles")
  private List<ProjectRoleJSON> projectRoles;
  /**
   * When filled by the copying constructor, each entry is a group reference with only its id set.
   */
  @XmlElement(name = "groups")
  private List<UserGroupJSON> groups;
  @XmlElement(name = "details")
  private List<DetailsJSON> details;
  @XmlElement(name = "VCSUserNames")
  private List<VcsUserNameJSON> VCSUserNames;

  /**
   * JAXB needs a no-argument constructor to create instances while unmarshalling. Here every field
   * starts null.
   */
  public UserJSON() {
  }

  /**
   * Copies that user. A null collection or nested object in the source leaves the field null. A
   * non-null but empty collection gives an empty list. url and contacts are not copied by this
   * constructor, so they stay null.
   */
  public UserJSON(@NotNull final User that) {
    setId(that.getId());
    setLogin(that.getLogin());
    setName(that.getName());
    setBanned(that.isBanned());
    if (that.getAliasIds() != null) {
      // Built here and then copied again by setAliasIds into a list of its own.
      List<String> values = new ArrayList<String>();
      for (String it : that.getAliasIds()) {
        values.add(it);
      }
      setAliasIds(values);
    }
    if (that.getAvatar() != null) {
      setAvatar(new AvatarJSON(that.getAvatar()));
    }
    if (that.getProfile() != null) {
      setProfile(new ProfileJSON(that.getProfile()));
    }
    if (that.getRoles() != null) {
      final List<SpaceRoleJSON> values = new ArrayList<SpaceRoleJSON>();
      for (SpaceRole it : that.getRoles()) {
        values.add(new SpaceRoleJSON(it));
      }
      setRoles(values);
    }
    if (that.getProjectRoles() != null) {
      final List<ProjectRoleJSON> values = new ArrayList<ProjectRoleJSON>();
      for (ProjectRole it : that.getProjectRoles()) {
        values.add(new ProjectRoleJSON(it));
      }
      setProjectRoles(values);
    }
    if (that.getGroups() != null) {
      final List<UserGroupJSON> values = new ArrayList<UserGroupJSON>();
      for (UserGroup it : that.getGroups()) {
        // Only the id is set on each group, so other group data is not nested into the user's
        // output.
        final UserGroupJSON reference = new UserGroupJSON();
        reference.setId(it.getId());
        values.add(reference);
      }
      setGroups(values);
    }
    if (that.getDetails() != null) {
      final List<DetailsJSON> values = new ArrayList<DetailsJSON>();
      for (UserDetails it : that.getDetails()) {
        values.add(new DetailsJSON(it));
      }
      setDetails(values);
    }
    if (that.getVCSUserNames() != null) {
      final List<VcsUserNameJSON> values = new ArrayList<VcsUserNameJSON>();
      for (VCSUserName it : that.getVCSUserNames()) {
        values.add(new VcsUserNameJSON(it));
      }
      setVCSUserNames(values);
    }
  }

  @Nullable
  public String getId() {
    return this.id;
  }

  @Nullable
  public String getLogin() {
    return this.login;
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
  public Boolean isBanned() {
    return this.banned;
  }

  @Nullable
  public List<String> getAliasIds() {
    return this.aliasIds;
  }

  @Nullable
  public AvatarJSON getAvatar() {
    return this.avatar;
  }

  @Nullable
  public ProfileJSON getProfile() {
    return this.profile;
  }

  /**
   * The list getters return the internal ArrayList typed as Iterable, not a copy, and return null
   * until a setter or the copying constructor fills them.
   */
  @Nullable
  public Iterable<ContactJSON> getContacts() {
    return this.contacts;
  }

  @Nullable
  public Iterable<SpaceRoleJSON> getRoles() {
    return this.roles;
  }

  @Nullable
  public Iterable<ProjectRoleJSON> getProjectRoles() {
    return this.projectRoles;
  }

  @Nullable
  public Iterable<UserGroupJSON> getGroups() {
    return this.groups;
  }

  @Nullable
  public Iterable<DetailsJSON> getDetails() {
    return this.details;
  }

  @Nullable
  public Iterable<VcsUserNameJSON> getVCSUserNames() {
    return this.VCSUserNames;
  }

  @XmlTransient
  public void setId(@Nullable final String id) {
    this.id = id;
  }

  @XmlTransient
  public void setLogin(@Nullable final String login) {
    this.login = login;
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
  public void setBanned(@Nullable final Boolean banned) {
    this.banned = banned;
  }

  /**
   * Replaces the field with a new list holding the given elements in order. A null argument gives
   * an empty list, not null. After any list-setter call, the field is therefore non-null and
   * appendFields prints it as [].
   */
  @XmlTransient
  public void setAliasIds(@Nullable final List<String> aliasIds) {
    this.aliasIds = new ArrayList<String>();
    if (aliasIds != null) {
      for (String it : aliasIds) {
        this.aliasIds.add(it);
      }
    }
  }

  @XmlTransient
  public void setAvatar(@Nullable final AvatarJSON avatar) {
    this.avatar = avatar;
  }

  @XmlTransient
  public void setProfile(@Nullable final ProfileJSON profile) {
    this.profile = profile;
  }

  /**
   * Copies in the same way as the other list setters. This setter is the only code here that fills
   * contacts, since the copying constructor leaves them null.
   */
  @XmlTransient
  public void setContacts(@Nullable final Iterable<ContactJSON> contacts) {
    this.contacts = new ArrayList<ContactJSON>();
    if (contacts != null) {
      for (ContactJSON it : contacts) {
        this.contacts.add(it);
      }
    }
  }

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
  public void setGroups(@Nullable final Iterable<UserGroupJSON> groups) {
    this.groups = new ArrayList<UserGroupJSON>();
    if (groups != null) {
      for (UserGroupJSON it : groups) {
        this.groups.add(it);
      }
    }
  }

  @XmlTransient
  public void setDetails(@Nullable final Iterable<DetailsJSON> details) {
    this.details = new ArrayList<DetailsJSON>();
    if (details != null) {
      for (DetailsJSON it : details) {
        this.details.add(it);
      }
    }
  }

  @XmlTransient
  public void setVCSUserNames(@Nullable final Iterable<VcsUserNameJSON> VCSUserNames) {
    this.VCSUserNames = new ArrayList<VcsUserNameJSON>();
    if (VCSUserNames != null) {
      for (VcsUserNameJSON it : VCSUserNames) {
        this.VCSUserNames.add(it);
      }
    }
  }

  @Override
  public String toString() {
    // Delegates to append with a fresh builder. Example: a user with only id 1 and login bob gives
    // {"id": 1, "login": bob}, because values are appended as they are, without quotes.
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
   * first is true while nothing has been written inside the current braces. Each field written
   * clears it, so every later field gets a ", " separator before its name. The result stays true
   * only when no field was written, which lets a caller go on appending fields with the right
   * separator.
   */
  protected boolean appendFields(@NotNull final StringBuilder builder, boolean first) {
    if (this.id != null) {
      builder.append(first ? "" : ", ").append("\"id\": ");
      first = false;
      builder.append(this.id);
    }
    if (this.login != null) {
      builder.append(first ? "" : ", ").append("\"login\": ");
      first = false;
      builder.append(this.login);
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
    if (this.banned != null) {
      builder.append(first ? "" : ", ").append("\"banned\": ");
      first = false;
      builder.append(this.banned);
    }
    if (this.aliasIds != null) {
      builder.append(first ? "" : ", ").append("\"aliasIds\": ");
      first = false;
      // Written through List.toString, so an alias list of a and b appears as [a, b] without
      // quotes.
      builder.append(this.aliasIds);
    }
    if (this.avatar != null) {
      builder.append(first ? "" : ", ").append("\"avatar\": ");
      first = false;
      this.avatar.append(builder);
    }
    if (this.profile != null) {
      builder.append(first ? "" : ", ").append("\"profile\": ");
      first = false;
      this.profile.append(builder);
    }
    if (this.contacts != null) {
      builder.append(first ? "" : ", ").append("\"contacts\": ");
      first = false;
      builder.append('[');
      // The separator inside the array depends on the index, not on first. builder.append returns
      // the builder, so each element writes right after its separator, for example [{...}, {...}].
      for (int i = 0; i < this.contacts.size(); i++) {
        this.contacts.get(i).append(builder.append(i == 0 ? "" : ", "));
      }
      builder.append(']');
    }
    if (this.roles != null) {
      builder.append(first ? "" : ", ").append("\"roles\": ");
      first = false;
      builder.append('[');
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
    if (this.groups != null) {
      builder.append(first ? "" : ", ").append("\"groups\": ");
      first = false;
      builder.append('[');
      for (int i = 0; i < this.groups.size(); i++) {
        this.groups.get(i).append(builder.append(i == 0 ? "" : ", "));
      }
      builder.append(']');
    }
    if (this.details != null) {
      builder.append(first ? "" : ", ").append("\"details\": ");
      first = false;
      builder.append('[');
      for (int i = 0; i < this.details.size(); i++) {
        this.details.get(i).append(builder.append(i == 0 ? "" : ", "));
      }
      builder.append(']');
    }
    if (this.VCSUserNames != null) {
      builder.append(first ? "" : ", ").append("\"VCSUserNames\": ");
      first = false;
      builder.append('[');
      for (int i = 0; i < this.VCSUserNames.size(); i++) {
        this.VCSUserNames.get(i).append(builder.append(i == 0 ? "" : ", "));
      }
      builder.append(']');
    }
    return first;
  }
}
