/*
 * Provides a typed REST client for a server's service collection and for the role, project role,
 * resource, permission and default role collections nested under each service. Each public call
 * builds a Jersey WebResource from the client's base path, using the inherited apply (with the
 * partial and, for pages, the filter) or path(id). It passes that resource through the inherited
 * prepare and issues GET, POST or DELETE, and Jersey unmarshals the reply into a DTO or a Page.
 * The sub-clients are rooted at services/{id} and reuse the parent's TokenHolder container.
 * Single-service lookups turn a 404 into null, while the other lookups let any error status
 * propagate.
 */
package jetbrains.jetpass.client.accounts;

import com.intellij.hub.auth.oauth2.consumer.TokenHolder;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.GenericType;
import com.sun.jersey.api.client.UniformInterfaceException;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.core.MultivaluedMap;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

import jetbrains.jetpass.client.BaseClient;
import jetbrains.jetpass.client.BaseFilter;
import jetbrains.jetpass.client.FieldPartial;
import jetbrains.jetpass.rest.dto.PermissionJSON;
import jetbrains.jetpass.rest.dto.ProjectRoleJSON;
import jetbrains.jetpass.rest.dto.QueryAssistJSON;
import jetbrains.jetpass.rest.dto.ResourceJSON;
import jetbrains.jetpass.rest.dto.RoleJSON;
import jetbrains.jetpass.rest.dto.ServiceJSON;
import jetbrains.jetpass.rest.dto.SpaceRoleJSON;
import jetbrains.mps.webr.rpc.rest.json.common.runtime.BasePage;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Top-level client whose base resource is the root resource plus "services". The nested
 * sub-clients can only be built through its get...Client methods, because their constructors are
 * private.
 */
public class ServiceClient extends BaseClient {
  /**
   * Delegates with a null TokenHolder, so any sub-client obtained from this instance also receives
   * null as its container.
   */
  public ServiceClient(@NotNull WebResource rootResource) {
    this(rootResource, null);
  }

  public ServiceClient(@NotNull WebResource rootResource, TokenHolder container) {
    // Every request this client makes resolves under root/services, for example root/services/{id}
    // or root/services/byname/{name}.
    super(rootResource.path("services"), container);
  }

  @NotNull
  public Page getServicePage(@Nullable BaseFilter filter, @Nullable FieldPartial<Partial.Service> partial) {
    // GETs the collection itself and unmarshals it into Page, whose getItems never returns null.
    return prepare(apply(partial, filter)).get(Page.class);
  }

  @NotNull
  public ServiceJSON createService(@NotNull ServiceJSON entity, @Nullable FieldPartial<Partial.Service> partial) {
    // POSTs the entity to the collection and returns the ServiceJSON the server sends back, not
    // the argument.
    return prepare(apply(partial)).post(ServiceJSON.class, entity);
  }

  @Nullable
  public ServiceJSON getService(@NotNull String serviceId, @Nullable FieldPartial<Partial.Service> partial) {
    // Passing a null byproperty makes the lookup path services/{serviceId}.
    return get(null, serviceId, partial);
  }

  @Nullable
  public ServiceJSON getServiceByName(@NotNull String name, @Nullable FieldPartial<Partial.Service> partial) {
    // Resolves to services/byname/{name}, so a name is looked up under a different path segment
    // than an id.
    return get("byname", name, partial);
  }

  // Returns null when the server answers 404
  private ServiceJSON get(String byproperty, String key, @Nullable FieldPartial<Partial.Service> partial) {
    // apply runs first and the segments are appended afterwards; with byproperty "byname" and key
    // "abc" the final resource is services/byname/abc.
    WebResource webResource = apply(partial);
    if (byproperty != null) webResource = webResource.path(byproperty);
    webResource = webResource.path(key);
    try {
      return prepare(webResource).get(ServiceJSON.class);
    } catch (UniformInterfaceException e) {
      // Only a 404 status is turned into a null result.
      if (e.getResponse().getStatus() == ClientResponse.Status.NOT_FOUND.getStatusCode()) {
        return null;
      }
      // Any other non-success status reaches the caller as the original UniformInterfaceException.
      throw e;
    }
  }

  public void deleteService(@NotNull String serviceId) {
    // Uses path(serviceId) with no partial applied, and discards the response.
    prepare(path(serviceId)).delete();
  }

  public void updateService(@NotNull String serviceId, @NotNull ServiceJSON entity) {
    // An update is sent as a POST of the whole entity to services/{serviceId}, not as a PUT, and
    // the response body is ignored.
    prepare(path(serviceId)).post(entity);
  }

  @NotNull
  public QueryAssistJSON queryAssist(@Nullable String query, @Nullable Integer caret, @Nullable FieldPartial<Partial.QueryAssist> partial) {
    WebResource webResource = apply(partial);
    // Each parameter is added only when it is non-null, so omitted arguments produce no empty
    // parameter. For example, query "x" with a null caret yields only ?query=x.
    MultivaluedMap<String, String> queryParams = new MultivaluedMapImpl();
    if (query != null) queryParams.add("query", String.valueOf(query));
    if (caret != null) queryParams.add("caret", String.valueOf(caret));
    // The anonymous GenericType subclass tells Jersey which type to unmarshal the GET response
    // into. The "queryAssist" segment is appended after apply, giving services/queryAssist.
    return prepare(webResource.path("queryAssist").queryParams(queryParams)).method("GET", new GenericType<QueryAssistJSON>() {
    });
  }

  @NotNull
  public RoleClient getRolesClient(@NotNull String serviceId) {
    // The five sub-client factories below follow one pattern: each hands services/{serviceId} and
    // the shared container to a private constructor, and that constructor appends its own
    // collection segment.
    return new RoleClient(path(serviceId), container);
  }

  @NotNull
  public ProjectRoleClient getProjectrolesClient(@NotNull String serviceId) {
    return new ProjectRoleClient(path(serviceId), container);
  }

  @NotNull
  public ResourceClient getResourcesClient(@NotNull String serviceId) {
    return new ResourceClient(path(serviceId), container);
  }

  @NotNull
  public PermissionClient getPermissionsClient(@NotNull String serviceId) {
    return new PermissionClient(path(serviceId), container);
  }

  @NotNull
  public DefaultRoleClient getDefaultrolesClient(@NotNull String serviceId) {
    return new DefaultRoleClient(path(serviceId), container);
  }

  @NotNull
  public static Filter filter() {
    return new Filter();
  }

  @XmlRootElement(name = "page")
  @XmlAccessorType(XmlAccessType.FIELD)
  @XmlSeeAlso(BasePage.class)
  public static class Page extends BasePage<ServiceJSON> {
    @XmlElement(name = "services")
    private List<ServiceJSON> services;

    @NotNull
    public List<ServiceJSON> getServices() {
      return getItems();
    }

    @Override
    @NotNull
    public List<ServiceJSON> getItems() {
      // When the reply has no services element, a fresh empty list is returned. Adding to that
      // list does not change the page, because the field stays null.
      return services != null ? services : new ArrayList<ServiceJSON>(0);
    }
  }

  /**
   * Declares no members of its own; all filtering behaviour comes from BaseFilter, which is
   * parameterised with this type.
   */
  public static class Filter extends BaseFilter<Filter> {
    private Filter() {
    }

  }

  /**
   * Targets services/{serviceId}/roles and exchanges SpaceRoleJSON entities.
   */
  public static class RoleClient extends BaseClient {
    private RoleClient(WebResource idResource, TokenHolder container) {
      super(idResource.path("roles"), container);
    }

    @NotNull
    public Page getRolePage(@Nullable Filter filter, @Nullable FieldPartial<Partial.SpaceRole> partial) {
      // Takes RoleClient's own nested Filter, not ServiceClient.Filter.
      return prepare(apply(partial, filter)).get(Page.class);
    }

    @NotNull
    public SpaceRoleJSON addRole(@NotNull SpaceRoleJSON entity, @Nullable FieldPartial<Partial.SpaceRole> partial) {
      return prepare(apply(partial)).post(SpaceRoleJSON.class, entity);
    }

    @NotNull
    public SpaceRoleJSON getRole(@NotNull String id, @Nullable FieldPartial<Partial.SpaceRole> partial) {
      // Unlike getService, this lookup does not catch exceptions, so a 404 surfaces as a
      // UniformInterfaceException instead of null.
      return prepare(apply(partial).path(id)).get(SpaceRoleJSON.class);
    }

    public void removeRole(@NotNull String id) {
      // Deletes services/{serviceId}/roles/{id} without applying a partial.
      prepare(path(id)).delete();
    }

    @XmlRootElement(name = "page")
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlSeeAlso(BasePage.class)
    public static class Page extends BasePage<SpaceRoleJSON> {
      /**
       * The role list is read from the "roles" element.
       */
      @XmlElement(name = "roles")
      private List<SpaceRoleJSON> roles;

      @NotNull
      public List<SpaceRoleJSON> getRoles() {
        return getItems();
      }

      @Override
      @NotNull
      public List<SpaceRoleJSON> getItems() {
        // Returns an empty list when the roles element is absent.
        return roles != null ? roles : new ArrayList<SpaceRoleJSON>(0);
      }
    }

    public static class Filter extends BaseFilter<Filter> {
      private Filter() {
      }
    }
  }

  /**
   * Targets services/{serviceId}/projectroles and exchanges ProjectRoleJSON entities.
   */
  public static class ProjectRoleClient extends BaseClient {
    private ProjectRoleClient(WebResource idResource, TokenHolder container) {
      super(idResource.path("projectroles"), container);
    }

    @NotNull
    public Page getProjectRolePage(@Nullable Filter filter, @Nullable FieldPartial<Partial.ProjectRole> partial) {
      return prepare(apply(partial, filter)).get(Page.class);
    }

    @NotNull
    public ProjectRoleJSON addProjectRole(@NotNull ProjectRoleJSON entity, @Nullable FieldPartial<Partial.ProjectRole> partial) {
      return prepare(apply(partial)).post(ProjectRoleJSON.class, entity);
    }

    @NotNull
    public ProjectRoleJSON getProjectRole(@NotNull String id, @Nullable FieldPartial<Partial.ProjectRole> partial) {
      // A missing project role raises UniformInterfaceException instead of returning null.
      return prepare(apply(partial).path(id)).get(ProjectRoleJSON.class);
    }

    public void removeProjectRole(@NotNull String id) {
      prepare(path(id)).delete();
    }

    @XmlRootElement(name = "page")
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlSeeAlso(BasePage.class)
    public static class Page extends BasePage<ProjectRoleJSON> {
      /**
       * The project role list is read from the "projectroles" element.
       */
      @XmlElement(name = "projectroles")
      private List<ProjectRoleJSON> projectroles;

      @NotNull
      public List<ProjectRoleJSON> getProjectroles() {
        return getItems();
      }

      @Override
      @NotNull
      public List<ProjectRoleJSON> getItems() {
        return projectroles != null ? projectroles : new ArrayList<ProjectRoleJSON>(0);
      }
    }

    public static class Filter extends BaseFilter<Filter> {
      private Filter() {
      }
    }
  }

  /**
   * Targets services/{serviceId}/resources and exchanges ResourceJSON entities.
   */
  public static class ResourceClient extends BaseClient {
    private ResourceClient(WebResource idResource, TokenHolder container) {
      super(idResource.path("resources"), container);
    }

    @NotNull
    public Page getResourcePage(@Nullable Filter filter, @Nullable FieldPartial<Partial.Resource> partial) {
      return prepare(apply(partial, filter)).get(Page.class);
    }

    @NotNull
    public ResourceJSON addResource(@NotNull ResourceJSON entity, @Nullable FieldPartial<Partial.Resource> partial) {
      return prepare(apply(partial)).post(ResourceJSON.class, entity);
    }

    @NotNull
    public ResourceJSON getResource(@NotNull String id, @Nullable FieldPartial<Partial.Resource> partial) {
      // Any error status, including 404, propagates as UniformInterfaceException.
      return prepare(apply(partial).path(id)).get(ResourceJSON.class);
    }

    public void removeResource(@NotNull String id) {
      prepare(path(id)).delete();
    }

    @XmlRootElement(name = "page")
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlSeeAlso(BasePage.class)
    public static class Page extends BasePage<ResourceJSON> {
      /**
       * The resource list is read from the "resources" element.
       */
      @XmlElement(name = "resources")
      private List<ResourceJSON> resources;

      @NotNull
      public List<ResourceJSON> getResources() {
        return getItems();
      }

      @Override
      @NotNull
      public List<ResourceJSON> getItems() {
        return resources != null ? resources : new ArrayList<ResourceJSON>(0);
      }
    }

    public static class Filter extends BaseFilter<Filter> {
      private Filter() {
      }
    }
  }

  /**
   * Targets services/{serviceId}/permissions and exchanges PermissionJSON entities.
   */
  public static class PermissionClient extends BaseClient {
    private PermissionClient(WebResource idResource, TokenHolder container) {
      super(idResource.path("permissions"), container);
    }

    @NotNull
    public Page getPermissionPage(@Nullable Filter filter, @Nullable FieldPartial<Partial.Permission> partial) {
      return prepare(apply(partial, filter)).get(Page.class);
    }

    @NotNull
    public PermissionJSON addPermission(@NotNull PermissionJSON entity, @Nullable FieldPartial<Partial.Permission> partial) {
      return prepare(apply(partial)).post(PermissionJSON.class, entity);
    }

    @NotNull
    public PermissionJSON getPermission(@NotNull String id, @Nullable FieldPartial<Partial.Permission> partial) {
      // Any error status, including 404, propagates as UniformInterfaceException.
      return prepare(apply(partial).path(id)).get(PermissionJSON.class);
    }

    public void removePermission(@NotNull String id) {
      prepare(path(id)).delete();
    }

    @XmlRootElement(name = "page")
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlSeeAlso(BasePage.class)
    public static class Page extends BasePage<PermissionJSON> {
      /**
       * The permission list is read from the "permissions" element.
       */
      @XmlElement(name = "permissions")
      private List<PermissionJSON> permissions;

      @NotNull
      public List<PermissionJSON> getPermissions() {
        return getItems();
      }

      @Override
      @NotNull
      public List<PermissionJSON> getItems() {
        return permissions != null ? permissions : new ArrayList<PermissionJSON>(0);
      }
    }

    public static class Filter extends BaseFilter<Filter> {
      private Filter() {
      }
    }
  }

  /**
   * Targets services/{serviceId}/defaultroles. It works with plain RoleJSON and Partial.Role,
   * unlike RoleClient, which uses SpaceRoleJSON.
   */
  public static class DefaultRoleClient extends BaseClient {
    private DefaultRoleClient(WebResource idResource, TokenHolder container) {
      super(idResource.path("defaultroles"), container);
    }

    @NotNull
    public Page getDefaultRolePage(@Nullable Filter filter, @Nullable FieldPartial<Partial.Role> partial) {
      return prepare(apply(partial, filter)).get(Page.class);
    }

    @NotNull
    public RoleJSON addDefaultRole(@NotNull RoleJSON entity, @Nullable FieldPartial<Partial.Role> partial) {
      // POSTs the role to the defaultroles collection and returns the RoleJSON the server sends
      // back.
      return prepare(apply(partial)).post(RoleJSON.class, entity);
    }

    @NotNull
    public RoleJSON getDefaultRole(@NotNull String id, @Nullable FieldPartial<Partial.Role> partial) {
      // Any error status, including 404, propagates as UniformInterfaceException.
      return prepare(apply(partial).path(id)).get(RoleJSON.class);
    }

    public void removeDefaultRole(@NotNull String id) {
      prepare(path(id)).delete();
    }

    @XmlRootElement(name = "page")
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlSeeAlso(BasePage.class)
    public static class Page extends BasePage<RoleJSON> {
      /**
       * The default role list is read from the "defaultroles" element.
       */
      @XmlElement(name = "defaultroles")
      private List<RoleJSON> defaultroles;

      @NotNull
      public List<RoleJSON> getDefaultroles() {
        return getItems();
      }

      @Override
      @NotNull
      public List<RoleJSON> getItems() {
        // Returns an empty list when the defaultroles element is absent, so callers can iterate
        // without a null check.
        return defaultroles != null ? defaultroles : new ArrayList<RoleJSON>(0);
      }
    }

    public static class Filter extends BaseFilter<Filter> {
      private Filter() {
      }
    }
  }
}
