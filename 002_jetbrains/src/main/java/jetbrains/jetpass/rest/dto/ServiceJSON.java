/*
 * Transfers a Service with its identity and display strings, redirect URIs, a verified flag, a
 * secret, and six lists of linked objects, bound by JAXB through its fields. The copy constructor
 * fills it from any Service. Roles, project roles and APIs are copied through their own copy
 * constructors, while resources, permissions and default roles are kept as id-only references.
 * Every list setter stores a fresh ArrayList, and append renders the whole tree into one
 * StringBuilder by asking each nested object to append itself.
 */
package jetbrains.jetpass.rest.dto;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import jetbrains.jetpass.api.Service;
import jetbrains.jetpass.api.ServiceAPI;
import jetbrains.jetpass.api.security.Permission;
import jetbrains.jetpass.api.security.ProjectRole;
import jetbrains.jetpass.api.security.Resource;
import jetbrains.jetpass.api.security.Role;
import jetbrains.jetpass.api.security.SpaceRole;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "service")
@XmlAccessorType(XmlAccessType.FIELD)
public class ServiceJSON implements Service {
  @XmlElement(name = "id")
  private String id;
  @XmlElement(name = "url")
  private String url;
  @XmlElement(name = "name")
  private String name;
  @XmlElement(name = "homeUrl")
  private String homeUrl;
  @XmlElement(name = "userUriPattern")
  private String userUriPattern;
  @XmlElement(name = "groupUriPattern")
  private String groupUriPattern;
  /**
   * Plain strings, so appendFields renders them with List.toString rather than item by item.
   */
  @XmlElement(name = "redirectUris")
  private List<String> redirectUris;
  @XmlElement(name = "applicationName")
  private String applicationName;
  @XmlElement(name = "vendor")
  private String vendor;
  @XmlElement(name = "version")
  private String version;
  @XmlElement(name = "iconUrl")
  private String iconUrl;
  /**
   * Boxed Boolean so an unknown state stays null; isVerified returns it as is and appendFields
   * skips it.
   */
  @XmlElement(name = "verified")
  private Boolean verified;
  @XmlElement(name = "secret")
  private String secret;
  /**
   * Resources, permissions and defaultRoles hold full objects when set directly, but only an id
   * when built by the copy constructor.
   */
  @XmlElement(name = "resources")
  private List<ResourceJSON> resources;
  /**
   * roles holds SpaceRoleJSON entries and projectRoles holds ProjectRoleJSON ones; both get full
   * copies in the copy constructor.
   */
  @XmlElement(name = "roles")
  private List<SpaceRoleJSON> roles;
  @XmlElement(name = "projectRoles")
  private List<ProjectRoleJSON> projectRoles;
  @XmlElement(name = "permissions")
  private List<PermissionJSON> permissions;
  @XmlElement(name = "defaultRoles")
  private List<RoleJSON> defaultRoles;
  @XmlElement(name = "apis")
  private List<ServiceApiJSON> apis;

  /**
   * Leaves every field null, as JAXB needs when it creates an instance before filling its fields.
   */
  public ServiceJSON() {
  }

  /**
   * url is not read from the source. Each list is copied only when the source returns non-null. A
   * source with no roles leaves roles null and the key is omitted, while an empty roles iterable
   * leaves an empty list that prints as [].
   */
  public ServiceJSON(@NotNull final Service that) {
    setId(that.getId());
    setName(that.getName());
    setHomeUrl(that.getHomeUrl());
    setUserUriPattern(that.getUserUriPattern());
    setGroupUriPattern(that.getGroupUriPattern());
    // The URIs are gathered into a new list, which setRedirectUris then copies again into its own
    // ArrayList.
    if (that.getRedirectUris() != null) {
      List<String> values = new ArrayList<String>();
      for (String it : that.getRedirectUris()) {
        values.add(it);
      }
      setRedirectUris(values);
    }
    setApplicationName(that.getApplicationName());
    setVendor(that.getVendor());
    setVersion(that.getVersion());
    setIconUrl(that.getIconUrl());
    setVerified(that.isVerified());
    setSecret(that.getSecret());
    // Resources become id-only ResourceJSON references. A full ResourceJSON copy would also carry
    // key, name, type and its own service reference, which this keeps out of the list.
    if (that.getResources() != null) {
      final List<ResourceJSON> values = new ArrayList<ResourceJSON>();
      for (Resource it : that.getResources()) {
        final ResourceJSON reference = new ResourceJSON();
        reference.setId(it.getId());
        values.add(reference);
      }
      setResources(values);
    }
    // Space roles are copied through SpaceRoleJSON's constructor, so each carries whatever that
    // constructor copies rather than only an id.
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
    // Permissions here, and default roles below, are reduced to id-only references in the same way
    // as resources. Source permissions with ids a and b yield two PermissionJSON objects whose
    // other fields stay null.
    if (that.getPermissions() != null) {
      final List<PermissionJSON> values = new ArrayList<PermissionJSON>();
      for (Permission it : that.getPermissions()) {
        final PermissionJSON reference = new PermissionJSON();
        reference.setId(it.getId());
        values.add(reference);
      }
      setPermissions(values);
    }
    if (that.getDefaultRoles() != null) {
      final List<RoleJSON> values = new ArrayList<RoleJSON>();
      for (Role it : that.getDefaultRoles()) {
        final RoleJSON reference = new RoleJSON();
        reference.setId(it.getId());
        values.add(reference);
      }
      setDefaultRoles(values);
    }
    // APIs are copied in full through ServiceApiJSON(ServiceAPI), which takes all four of their
    // string fields.
    if (that.getApis() != null) {
      final List<ServiceApiJSON> values = new ArrayList<ServiceApiJSON>();
      for (ServiceAPI it : that.getApis()) {
        values.add(new ServiceApiJSON(it));
      }
      setApis(values);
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
  public String getHomeUrl() {
    return this.homeUrl;
  }

  @Nullable
  public String getUserUriPattern() {
    return this.userUriPattern;
  }

  @Nullable
  public String getGroupUriPattern() {
    return this.groupUriPattern;
  }

  /**
   * Returns the stored list itself, typed as List unlike the other list getters, which return
   * Iterable. A caller that changes it changes this object.
   */
  @Nullable
  public List<String> getRedirectUris() {
    return this.redirectUris;
  }

  @Nullable
  public String getApplicationName() {
    return this.applicationName;
  }

  @Nullable
  public String getVendor() {
    return this.vendor;
  }

  @Nullable
  public String getVersion() {
    return this.version;
  }

  @Nullable
  public String getIconUrl() {
    return this.iconUrl;
  }

  @Nullable
  public Boolean isVerified() {
    return this.verified;
  }

  @Nullable
  public String getSecret() {
    return this.secret;
  }

  @Nullable
  public Iterable<ResourceJSON> getResources() {
    return this.resources;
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
  public Iterable<PermissionJSON> getPermissions() {
    return this.permissions;
  }

  @Nullable
  public Iterable<RoleJSON> getDefaultRoles() {
    return this.defaultRoles;
  }

  @Nullable
  public Iterable<ServiceApiJSON> getApis() {
    return this.apis;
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
  public void setHomeUrl(@Nullable final String homeUrl) {
    this.homeUrl = homeUrl;
  }

  @XmlTransient
  public void setUserUriPattern(@Nullable final String userUriPattern) {
    this.userUriPattern = userUriPattern;
  }

  @XmlTransient
  public void setGroupUriPattern(@Nullable final String groupUriPattern) {
    this.groupUriPattern = groupUriPattern;
  }

  /**
   * Takes a List instead of an Iterable. Like the other list setters, it always stores a new
   * ArrayList, and a null argument yields an empty list.
   */
  @XmlTransient
  public void setRedirectUris(@Nullable final List<String> redirectUris) {
    this.redirectUris = new ArrayList<String>();
    if (redirectUris != null) {
      for (String it : redirectUris) {
        this.redirectUris.add(it);
      }
    }
  }

  @XmlTransient
  public void setApplicationName(@Nullable final String applicationName) {
    this.applicationName = applicationName;
  }

  @XmlTransient
  public void setVendor(@Nullable final String vendor) {
    this.vendor = vendor;
  }

  @XmlTransient
  public void setVersion(@Nullable final String version) {
    this.version = version;
  }

  @XmlTransient
  public void setIconUrl(@Nullable final String iconUrl) {
    this.iconUrl = iconUrl;
  }

  @XmlTransient
  public void setVerified(@Nullable final Boolean verified) {
    this.verified = verified;
  }

  @XmlTransient
  public void setSecret(@Nullable final String secret) {
    this.secret = secret;
  }

  /**
   * Copies the elements into a new ArrayList, so the stored list is separate from the caller's
   * iterable, though the elements themselves are shared. A null argument leaves an empty list, so
   * resources is non-null after any call.
   */
  @XmlTransient
  public void setResources(@Nullable final Iterable<ResourceJSON> resources) {
    this.resources = new ArrayList<ResourceJSON>();
    if (resources != null) {
      for (ResourceJSON it : resources) {
        this.resources.add(it);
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
  public void setPermissions(@Nullable final Iterable<PermissionJSON> permissions) {
    this.permissions = new ArrayList<PermissionJSON>();
    if (permissions != null) {
      for (PermissionJSON it : permissions) {
        this.permissions.add(it);
      }
    }
  }

  @XmlTransient
  public void setDefaultRoles(@Nullable final Iterable<RoleJSON> defaultRoles) {
    this.defaultRoles = new ArrayList<RoleJSON>();
    if (defaultRoles != null) {
      for (RoleJSON it : defaultRoles) {
        this.defaultRoles.add(it);
      }
    }
  }

  @XmlTransient
  public void setApis(@Nullable final Iterable<ServiceApiJSON> apis) {
    this.apis = new ArrayList<ServiceApiJSON>();
    if (apis != null) {
      for (ServiceApiJSON it : apis) {
        this.apis.add(it);
      }
    }
  }

  /**
   * Renders through append with a fresh builder, so the string covers every non-null field and the
   * nested lists.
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
   * Writes fields in declaration order and skips nulls. first is true only until the first written
   * field, so commas land correctly for whichever subset is set. With only id s1 and verified
   * true, the output is {"id": s1, "verified": true}.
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
    if (this.homeUrl != null) {
      builder.append(first ? "" : ", ").append("\"homeUrl\": ");
      first = false;
      builder.append(this.homeUrl);
    }
    if (this.userUriPattern != null) {
      builder.append(first ? "" : ", ").append("\"userUriPattern\": ");
      first = false;
      builder.append(this.userUriPattern);
    }
    if (this.groupUriPattern != null) {
      builder.append(first ? "" : ", ").append("\"groupUriPattern\": ");
      first = false;
      builder.append(this.groupUriPattern);
    }
    if (this.redirectUris != null) {
      builder.append(first ? "" : ", ").append("\"redirectUris\": ");
      first = false;
      // StringBuilder.append(Object) uses the list's toString, so URIs u1 and u2 appear as [u1,
      // u2], the same bracket and comma format the object lists get below.
      builder.append(this.redirectUris);
    }
    if (this.applicationName != null) {
      builder.append(first ? "" : ", ").append("\"applicationName\": ");
      first = false;
      builder.append(this.applicationName);
    }
    if (this.vendor != null) {
      builder.append(first ? "" : ", ").append("\"vendor\": ");
      first = false;
      builder.append(this.vendor);
    }
    if (this.version != null) {
      builder.append(first ? "" : ", ").append("\"version\": ");
      first = false;
      builder.append(this.version);
    }
    if (this.iconUrl != null) {
      builder.append(first ? "" : ", ").append("\"iconUrl\": ");
      first = false;
      builder.append(this.iconUrl);
    }
    if (this.verified != null) {
      builder.append(first ? "" : ", ").append("\"verified\": ");
      first = false;
      builder.append(this.verified);
    }
    if (this.secret != null) {
      builder.append(first ? "" : ", ").append("\"secret\": ");
      first = false;
      builder.append(this.secret);
    }
    if (this.resources != null) {
      builder.append(first ? "" : ", ").append("\"resources\": ");
      first = false;
      builder.append('[');
      for (int i = 0; i < this.resources.size(); i++) {
        // The separator goes in before every item after the first, then the item appends itself
        // into the same builder; an empty list yields [].
        this.resources.get(i).append(builder.append(i == 0 ? "" : ", "));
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
    if (this.permissions != null) {
      builder.append(first ? "" : ", ").append("\"permissions\": ");
      first = false;
      builder.append('[');
      for (int i = 0; i < this.permissions.size(); i++) {
        this.permissions.get(i).append(builder.append(i == 0 ? "" : ", "));
      }
      builder.append(']');
    }
    if (this.defaultRoles != null) {
      builder.append(first ? "" : ", ").append("\"defaultRoles\": ");
      first = false;
      builder.append('[');
      for (int i = 0; i < this.defaultRoles.size(); i++) {
        this.defaultRoles.get(i).append(builder.append(i == 0 ? "" : ", "));
      }
      builder.append(']');
    }
    if (this.apis != null) {
      builder.append(first ? "" : ", ").append("\"apis\": ");
      first = false;
      builder.append('[');
      for (int i = 0; i < this.apis.size(); i++) {
        this.apis.get(i).append(builder.append(i == 0 ? "" : ", "));
      }
      builder.append(']');
    }
    // The returned flag is false whenever any field was written, letting an overriding method
    // continue the comma sequence.
    return first;
  }
}
