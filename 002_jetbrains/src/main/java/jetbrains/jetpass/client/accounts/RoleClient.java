/*
 * Wraps the "roles" REST collection and, for each role, its "permissions" sub-collection. Role
 * calls build paths under root/roles, pass them through the inherited prepare, and map replies to
 * a RoleJSON, a Page or a QueryAssistJSON; lookup by id or by name returns null on 404, while the
 * other calls let HTTP errors reach the caller. reset and servicepermissions POST a ServiceJSON to
 * an action segment under one role and return the role from the reply. getPermissionsClient builds
 * a nested client for one role that shares this client's token holder.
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
import jetbrains.jetpass.rest.dto.QueryAssistJSON;
import jetbrains.jetpass.rest.dto.RoleJSON;
import jetbrains.jetpass.rest.dto.ServiceJSON;
import jetbrains.mps.webr.rpc.rest.json.common.runtime.BasePage;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RoleClient extends BaseClient {

  public RoleClient(@NotNull WebResource rootResource) {
    this(rootResource, null);
  }

  public RoleClient(@NotNull WebResource rootResource, TokenHolder container) {
    // The "roles" segment is appended once here, so every later path in this client is relative to
    // root/roles.
    super(rootResource.path("roles"), container);
  }

  @NotNull
  public Page getRolePage(@Nullable BaseFilter filter,
                       @Nullable FieldPartial<Partial.Role> partial) {
    return prepare(apply(partial, filter)).get(Page.class);
  }

  @NotNull
  public RoleJSON createRole(@NotNull RoleJSON entity,
                             @Nullable FieldPartial<Partial.Role> partial) {
    return prepare(apply(partial)).post(RoleJSON.class, entity);
  }

  @Nullable
  public RoleJSON getRole(@NotNull String roleId,
                                  @Nullable FieldPartial<Partial.Role> partial) {
    return get(null, roleId, partial);
  }

  @Nullable
  public RoleJSON getRoleByName(@NotNull String name,
                                  @Nullable FieldPartial<Partial.Role> partial) {
    return get("byname", name, partial);
  }

  /**
   * With byproperty null the request goes to roles/{key}, and with "byname" it goes to
   * roles/byname/{key}, added after apply(partial). Only a 404 becomes null, and any other error
   * status is rethrown.
   */
  private RoleJSON get(String byproperty, String key, @Nullable FieldPartial<Partial.Role> partial) {
    WebResource r = apply(partial);
    if (byproperty != null) {
      r = r.path(byproperty);
    }
    r = r.path(key);
    try {
      return prepare(r).get(RoleJSON.class);
    } catch (UniformInterfaceException ex) {
      if (ex.getResponse().getStatus() == ClientResponse.Status.NOT_FOUND.getStatusCode()) {
        return null;
      }
      throw ex;
    }
  }

  public void deleteRole(@NotNull String roleId) {
    WebResource r = path(roleId);
    prepare(r).delete();
  }

  public void updateRole(@NotNull String roleId, @NotNull RoleJSON entity) {
    // Sends the entity by POST to roles/{id} and discards the reply body.
    WebResource r = path(roleId);
    prepare(r).post(entity);
  }

  @NotNull
  public RoleJSON reset(@NotNull String roleId, @NotNull ServiceJSON entity,
                                     @Nullable FieldPartial<Partial.Role> partial) {
    WebResource b = apply(partial);
    // The query map stays empty, so the request goes to roles/{roleId}/reset with no parameters
    // and the ServiceJSON as its body.
    MultivaluedMap<String, String> queryParams = new MultivaluedMapImpl();
    WebResource r = b.path(roleId);
    r = r.path("reset");
    r = r.queryParams(queryParams);
    return prepare(r).method("POST", new GenericType<RoleJSON>(){}, entity);
  }

  @NotNull
  public RoleJSON servicepermissions(@NotNull String roleId, @Nullable Boolean add, @Nullable Boolean remove, @NotNull ServiceJSON entity,
                                     @Nullable FieldPartial<Partial.Role> partial) {
    WebResource b = apply(partial);
    // Each flag is sent only when non-null, as "true" or "false": add=true with remove=null gives
    // servicepermissions?add=true.
    MultivaluedMap<String, String> queryParams = new MultivaluedMapImpl();
    if (add != null) {
      queryParams.add("add", String.valueOf(add));
    }
    if (remove != null) {
      queryParams.add("remove", String.valueOf(remove));
    }
    WebResource r = b.path(roleId);
    r = r.path("servicepermissions");
    r = r.queryParams(queryParams);
    return prepare(r).method("POST", new GenericType<RoleJSON>(){}, entity);
  }

  @NotNull
  public QueryAssistJSON queryAssist(@Nullable String query, @Nullable Integer caret,
                                     @Nullable FieldPartial<Partial.QueryAssist> partial) {
    WebResource b = apply(partial);
    // An absent query or caret is left out of the query string rather than sent empty.
    MultivaluedMap<String, String> queryParams = new MultivaluedMapImpl();
    if (query != null) {
      queryParams.add("query", String.valueOf(query));
    }
    if (caret != null) {
      queryParams.add("caret", String.valueOf(caret));
    }
    WebResource r = b;
    r = r.path("queryAssist");
    r = r.queryParams(queryParams);
    return prepare(r).method("GET", new GenericType<QueryAssistJSON>(){});
  }

  @NotNull
  public PermissionClient getPermissionsClient(@NotNull String roleId) {
    // The nested client is rooted at roles/{roleId}/permissions and reuses this.container, so its
    // requests carry the same tokens as the role client.
    return new PermissionClient(this.path(roleId), this.container);
  }

  @NotNull
  public static Filter filter() {
    return new Filter();
  }

  @XmlRootElement(name = "page")
  @XmlAccessorType(value = XmlAccessType.FIELD)
  @XmlSeeAlso(value = {BasePage.class})
  public static class Page extends BasePage<RoleJSON> {
    // Stays null when the reply has no "roles" element.
    @XmlElement(name = "roles")
    private List<RoleJSON> roles;

    @NotNull
    public List<RoleJSON> getRoles() {
      return getItems();
    }

    @Override
    @NotNull
    public List<RoleJSON> getItems() {
      // A null list is replaced by a new empty list, so callers never get null, but adding to that
      // list does not change the page.
      return roles != null ? roles : new ArrayList<RoleJSON>(0);
    }
  }

  public static class Filter extends BaseFilter<Filter> {

    /**
     * Private, so instances come only from filter().
     */
    private Filter() {
    }
  }

  public static class PermissionClient extends BaseClient {
    private PermissionClient(WebResource idResource, TokenHolder container) {
      // The caller passes the role's own resource, and "permissions" is appended, so every call in
      // this class is relative to roles/{roleId}/permissions.
      super(idResource.path("permissions"), container);
    }
  
    @NotNull
    public Page getPermissionPage(@Nullable Filter filter,
                         @Nullable FieldPartial<Partial.Permission> partial) {
      return prepare(apply(partial, filter)).get(Page.class);
    }
  
    @NotNull
    public PermissionJSON addPermission(@NotNull PermissionJSON entity,
                               @Nullable FieldPartial<Partial.Permission> partial) {
      // Adds the permission by POST to the permissions collection and returns the permission as
      // parsed from the reply.
      return prepare(apply(partial)).post(PermissionJSON.class, entity);
    }
  
    @NotNull
    public PermissionJSON getPermission(@NotNull String id,
                                    @Nullable FieldPartial<Partial.Permission> partial) {
      // Unlike getRole, there is no 404 handling here, so a missing permission reaches the caller
      // as an exception rather than as null.
      WebResource r = apply(partial).path(id);
      return prepare(r).get(PermissionJSON.class);
    }
  
    public void removePermission(@NotNull String id) {
      // Deletes roles/{roleId}/permissions/{id}; no field partial is passed.
      WebResource r = path(id);
      prepare(r).delete();
    }
  
    @XmlRootElement(name = "page")
    @XmlAccessorType(value = XmlAccessType.FIELD)
    @XmlSeeAlso(value = {BasePage.class})
    public static class Page extends BasePage<PermissionJSON> {
      @XmlElement(name = "permissions")
      private List<PermissionJSON> permissions;
  
      @NotNull
      public List<PermissionJSON> getPermissions() {
        return getItems();
      }
  
      @Override
      @NotNull
      public List<PermissionJSON> getItems() {
        // A null list is replaced by a new empty list, so getPermissions never returns null
        // either.
        return permissions != null ? permissions : new ArrayList<PermissionJSON>(0);
      }
    }
  
    public static class Filter extends BaseFilter<Filter> {
  
      private Filter() {
      }
    }
  }
}
