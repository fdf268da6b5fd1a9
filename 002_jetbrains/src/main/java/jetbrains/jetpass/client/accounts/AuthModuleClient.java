/*
 * Wraps the Hub REST collection "authmodules" with Jersey calls to list, create, fetch, update and
 * delete auth modules, get query completions, and resolve credentials. Each method builds a
 * WebResource path under the collection, applies any field partial or filter, passes it through
 * prepare and then issues the HTTP verb. Single-module lookups funnel through one private helper
 * that turns a 404 into null. A nested client reuses the same token holder for the auto-join
 * groups under one module. Page types unwrap the JSON list and never hand back null.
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
import jetbrains.jetpass.rest.dto.AuthmoduleJSON;
import jetbrains.jetpass.rest.dto.CredentialsJSON;
import jetbrains.jetpass.rest.dto.DetailsJSON;
import jetbrains.jetpass.rest.dto.QueryAssistJSON;
import jetbrains.jetpass.rest.dto.UserGroupJSON;
import jetbrains.mps.webr.rpc.rest.json.common.runtime.BasePage;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AuthModuleClient extends BaseClient {
  public AuthModuleClient(@NotNull WebResource authModulesResource) {
    this(authModulesResource, null);
  }

  public AuthModuleClient(
      @NotNull WebResource authModulesResource,
      @Nullable TokenHolder container) {
    // The caller passes the parent resource, and "authmodules" is appended here, so every request
    // below is rooted at that segment.
    super(authModulesResource.path("authmodules"), container);
  }

  @NotNull
  public Page getAuthModulePage(@Nullable BaseFilter filter,
                                @Nullable FieldPartial<Partial.Authmodule> partial) {
    return prepare(apply(partial, filter)).get(Page.class);
  }

  @NotNull
  public AuthmoduleJSON createAuthModule(@NotNull AuthmoduleJSON entity,
                                         @Nullable FieldPartial<Partial.Authmodule> partial) {
    return prepare(apply(partial)).post(AuthmoduleJSON.class, entity);
  }

  @Nullable
  public AuthmoduleJSON getAuthModule(@NotNull String authModuleId, @Nullable FieldPartial<Partial.Authmodule> partial) {
    return get(null, authModuleId, partial);
  }

  @Nullable
  public AuthmoduleJSON getAuthModuleByName(@NotNull String authModuleName, @Nullable FieldPartial<Partial.Authmodule> partial) {
    return get("byname", authModuleName, partial);
  }

  @Nullable
  public AuthmoduleJSON
  getAuthModuleByUrl(@NotNull String authModuleUrl, @Nullable FieldPartial<jetbrains.jetpass.client.accounts.Partial.Authmodule> partial) {
    return get("byurl", authModuleUrl, partial);
  }

  /**
   * Builds authmodules/[byproperty/]key. For example, byproperty "byname" with key "ldap" gives
   * authmodules/byname/ldap, and a null byproperty gives authmodules/ldap.
   */
  private AuthmoduleJSON get(String byproperty, String key, @Nullable FieldPartial<Partial.Authmodule> partial) {
    WebResource resource = apply(partial);
    if (byproperty != null) {
      resource = resource.path(byproperty);
    }
    resource = resource.path(key);

    try {
      // Jersey's typed get throws UniformInterfaceException on an error status, so only a 404
      // becomes null and every other failure reaches the caller unchanged.
      return prepare(resource).get(AuthmoduleJSON.class);
    } catch (final UniformInterfaceException ex) {
      // an unknown auth module yields null rather than an error
      if (ex.getResponse().getStatus() == ClientResponse.Status.NOT_FOUND.getStatusCode()) {
        return null;
      }

      throw ex;
    }
  }

  public void deleteAuthModule(@NotNull String authModuleId) {
    // Uses path rather than apply, so no field partial is involved and the response body is not
    // read.
    prepare(path(authModuleId)).delete();
  }

  public void updateAuthModule(@NotNull String authModuleId, @NotNull AuthmoduleJSON entity) {
    // Update is a POST to the module's own path, and no response entity is read back.
    prepare(path(authModuleId)).post(entity);
  }

  @NotNull
  public QueryAssistJSON queryAssist(@Nullable String query, @Nullable Integer caret,
                                @Nullable FieldPartial <jetbrains.jetpass.client.accounts.Partial.QueryAssist> partial) {
    WebResource resource = apply(partial);

    // Only non-null arguments become parameters. Query "name" with caret 4 gives
    // ?query=name&caret=4, while two nulls send a bare authmodules/queryAssist.
    MultivaluedMap<String, String> queryParams = new MultivaluedMapImpl();
    if (query != null) {
      queryParams.add("query", String.valueOf(query));
    }
    if (caret != null) {
      queryParams.add("caret", String.valueOf(caret));
    }


    WebResource r = resource;
    r = r.path("queryAssist");
    r = r.queryParams(queryParams);

    return prepare(r).<QueryAssistJSON>method("GET", new GenericType<QueryAssistJSON>() {});

  }

  @NotNull
  public DetailsJSON resolve(@NotNull String authModuleId, @NotNull CredentialsJSON entity,
      @Nullable FieldPartial <jetbrains.jetpass.client.accounts.Partial.Details> partial) {
    WebResource resource = apply(partial);

    // This map stays empty, so queryParams adds nothing and the request carries only the path and
    // the credentials body.
    MultivaluedMap<String, String> queryParams = new MultivaluedMapImpl();


    WebResource r = resource;
    r = r.path(authModuleId);
    r = r.path("resolve");
    r = r.queryParams(queryParams);

    // POSTs the credentials to authmodules/{id}/resolve and reads the reply as DetailsJSON.
    return prepare(r).<DetailsJSON>method("POST", new GenericType<DetailsJSON>() {}, entity);

  }

  @NotNull
  public AutoJoinGroupClient getAutojoingroupsClient(@NotNull String authModuleId) {
    // The child client is rooted at authmodules/{id}/autojoingroups and shares this client's token
    // holder, so it sends with the same authorization.
    return new AutoJoinGroupClient(this.path(authModuleId), this.container);
  }

  @NotNull
  public static Filter filter() {
    return new Filter();
  }

  @XmlRootElement(name = "page")
  @XmlAccessorType(XmlAccessType.FIELD)
  @XmlSeeAlso({BasePage.class})
  public static class Page extends BasePage<AuthmoduleJSON> {
    @XmlElement(name = "authmodules")
    private List<AuthmoduleJSON> authmodules;

    @NotNull
    public List<AuthmoduleJSON> getAuthmodules() {
      return getItems();
    }

    @Override
    @NotNull
    public List<AuthmoduleJSON> getItems() {
      // An absent "authmodules" element yields a fresh empty list on each call, so adding to that
      // list does not change the page.
      return this.authmodules != null ? this.authmodules : new ArrayList<AuthmoduleJSON>(0);
    }
  }


  public static class AutoJoinGroupClient extends BaseClient {
    private AutoJoinGroupClient(WebResource idResource,
                                @Nullable TokenHolder container) {
      // Private, so instances come only from getAutojoingroupsClient.
      super(idResource.path("autojoingroups"), container);
    }

    @NotNull
    public Page getAutoJoinGroupPage(@Nullable Filter filter,
                                     @Nullable FieldPartial<Partial.UserGroup> partial) {
      return prepare(apply(partial, filter)).get(Page.class);
    }

    @NotNull
    public UserGroupJSON addAutoJoinGroup(@NotNull UserGroupJSON entity,
                                          @Nullable FieldPartial<Partial.UserGroup> partial) {
      return prepare(apply(partial)).post(UserGroupJSON.class, entity);
    }

    @NotNull
    public UserGroupJSON getAutoJoinGroup(@NotNull String groupId, @Nullable FieldPartial<Partial.UserGroup> partial) {
      // Unlike the outer get helper, this has no 404 handling, so a missing group surfaces as
      // UniformInterfaceException.
      return prepare(apply(partial).path(groupId)).get(UserGroupJSON.class);
    }

    public void removeAutoJoinGroup(@NotNull String groupId) {
      prepare(path(groupId)).delete();
    }

    @XmlRootElement(name = "page")
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlSeeAlso({BasePage.class})
    public static class Page extends BasePage<UserGroupJSON> {
      @XmlElement(name = "autojoingroups")
      private List<UserGroupJSON> autojoingroups;

      @NotNull
      public List<UserGroupJSON> getAutojoingroups() {
        return getItems();
      }

      @Override
      @NotNull
      public List<UserGroupJSON> getItems() {
        // As in the outer Page, a missing "autojoingroups" element gives a new empty list rather
        // than null.
        return this.autojoingroups != null ? this.autojoingroups : new ArrayList<UserGroupJSON>(0);
      }
    }

    public static class Filter extends BaseFilter<Filter> {
      /**
       * The constructor is private, so only code inside AuthModuleClient can create this filter.
       */
      private Filter() {
      }
    }
  }

  public static class Filter extends BaseFilter<Filter> {
    /**
     * Callers outside this class get instances through the static filter() factory.
     */
    private Filter() {
    }

  }

}
