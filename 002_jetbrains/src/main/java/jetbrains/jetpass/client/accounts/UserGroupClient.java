/*
 * Wraps the REST resources under a usergroups path segment with a Jersey client. UserGroupClient
 * sends create, lookup, update, delete, query-assist, forest, root and paged-list requests to that
 * resource. Each request starts from a base resource, optionally shaped by a field partial (and a
 * filter for pages), is passed through prepare, and is then sent with the HTTP method. Per group
 * id, four nested clients for roles, project roles, subgroups and users are rooted at
 * usergroups/{id}/<segment> and reuse the parent's token holder. Every list endpoint decodes into
 * a nested Page whose getItems gives an empty list when the server sends no items.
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
import jetbrains.jetpass.rest.dto.ProjectRoleJSON;
import jetbrains.jetpass.rest.dto.QueryAssistJSON;
import jetbrains.jetpass.rest.dto.SpaceRoleJSON;
import jetbrains.jetpass.rest.dto.UserGroupJSON;
import jetbrains.jetpass.rest.dto.UserJSON;
import jetbrains.mps.webr.rpc.rest.json.common.runtime.BasePage;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Client for the group collection; every request path it builds is relative to the usergroups
 * segment that the constructor appends to the given root.
 */
public class UserGroupClient extends BaseClient {

  /**
   * Builds a client with no token holder, so requests carry whatever prepare adds when the holder
   * is null.
   */
  public UserGroupClient(@NotNull WebResource rootResource) {
    this(rootResource, null);
  }

  /**
   * The usergroups segment is appended once here, so every method below adds only the id or
   * sub-path, for example root/usergroups/{id}.
   */
  public UserGroupClient(@NotNull WebResource rootResource, TokenHolder container) {
    super(rootResource.path("usergroups"), container);
  }

  /**
   * Posts the new group to the collection resource and returns the group the server echoes back,
   * shaped by the optional partial.
   */
  @NotNull
  public UserGroupJSON createUserGroup(@NotNull UserGroupJSON entity, @Nullable FieldPartial<Partial.UserGroup> partial) {
    UserGroupJSON userGroupJSON = prepare(apply(partial)).post(UserGroupJSON.class, entity);
    // A null body from the client is turned into an IllegalStateException, so callers never see
    // null despite the @NotNull contract.
    if( userGroupJSON == null) throw new IllegalStateException("@NotNull method jetbrains/jetpass/client/accounts/UserGroupClient.createUserGroup must not return null");
    return userGroupJSON;
  }

  /**
   * Looks a group up by id at usergroups/{id}; unlike getSubgroup in the nested client, a missing
   * group gives null instead of an exception.
   */
  @Nullable
  public UserGroupJSON getUserGroup(@NotNull String userGroupId, @Nullable FieldPartial<Partial.UserGroup> partial) {
    return get(null, userGroupId, partial);
  }

  /**
   * Looks a group up by name through the byname sub-path, for example the name admins resolves to
   * usergroups/byname/admins.
   */
  @Nullable
  public UserGroupJSON getUserGroupByName(@NotNull String name, @Nullable FieldPartial<Partial.UserGroup> partial) {
    return get("byname", name, partial);
  }

  // Returns null when the server answers 404 Not Found
  private UserGroupJSON get(String byproperty, String key, @Nullable FieldPartial<Partial.UserGroup> partial) {
    // The partial is applied before the key is appended, so the field selection stays on the final
    // resource whatever key is added.
    WebResource javaResource = apply(partial);
    // Only a non-null property name inserts an extra segment; getUserGroup passes null and so goes
    // straight to usergroups/{key}.
    if (byproperty != null) {
      javaResource = javaResource.path(byproperty);
    }
    javaResource = javaResource.path(key);
    // Jersey's typed get throws UniformInterfaceException on an error status, which is why the
    // lookup is wrapped here.
    try {
      return prepare(javaResource).get(UserGroupJSON.class);
    } catch (UniformInterfaceException ex) {
      // Only 404 is converted to null; any other error status, such as 403 or 500, is rethrown
      // unchanged to the caller.
      if (ex.getResponse().getStatus() == ClientResponse.Status.NOT_FOUND.getStatusCode()) {
        return null;
      }
      throw ex;
    }
  }

  /**
   * Sends DELETE to usergroups/{id}; the resource comes from path, not apply, so no partial is
   * involved and nothing is returned.
   */
  public void deleteUserGroup(@NotNull String userGroupId) {
    prepare(path(userGroupId)).delete();
  }

  /**
   * Updates by POSTing the entity to the item resource usergroups/{id}, not to the collection; any
   * response body is discarded.
   */
  public void updateUserGroup(@NotNull String userGroupId, @NotNull UserGroupJSON entity) {
    prepare(path(userGroupId)).post(entity);
  }

  /**
   * Requests query-completion help for a group search at usergroups/queryAssist, with the caret
   * marking the cursor position in the query.
   */
  @NotNull
  public QueryAssistJSON queryAssist(@Nullable String query, @Nullable Integer caret, @Nullable FieldPartial<Partial.QueryAssist> partial) {
    WebResource jerseyResource = apply(partial);
    // Parameters are added only when supplied, so with both arguments null the request carries no
    // query or caret parameter at all.
    MultivaluedMap<String, String> queryParams = new MultivaluedMapImpl();
    if( query != null)
        queryParams.add("query",String.valueOf( query));
    // The caret is sent as its decimal text, for example 12 becomes caret=12.
    if( caret != null)
        queryParams.add("caret",String.valueOf( caret));
    // A GenericType is used to name the response type for the generic method call; the GET goes to
    // the queryAssist sub-path below the partial-shaped resource.
    QueryAssistJSON queryAssistJSON = prepare(jerseyResource.path("queryAssist").queryParams(queryParams)).method( "GET",new GenericType<QueryAssistJSON>(){});
    if (queryAssistJSON == null) throw new IllegalStateException("@NotNull method jetbrains/jetpass/client/accounts/UserGroupClient.queryAssist must not return null");
    return queryAssistJSON;
  }

  /**
   * Fetches the forest sub-resource as a list of groups; the query parameter map stays empty, so
   * only the partial shapes the request.
   */
  @NotNull
  public List<UserGroupJSON> forest(@Nullable FieldPartial<Partial.UserGroup> partial) {
    WebResource jerseyResource = apply(partial);
    MultivaluedMap<String, String> queryParams = new MultivaluedMapImpl();
    // The anonymous GenericType keeps the List element type so Jersey can decode the body into
    // UserGroupJSON items.
    List<UserGroupJSON> userGroupJSONList = prepare(jerseyResource.path("forest").queryParams(queryParams)).method( "GET",new GenericType<List<UserGroupJSON>>(){});
    if (userGroupJSONList == null) throw new IllegalStateException("@NotNull method jetbrains/jetpass/client/accounts/UserGroupClient.forest must not return null");
    return userGroupJSONList;
  }

  /**
   * Fetches the single group exposed at the root sub-path, with the same partial handling as
   * forest.
   */
  @NotNull
  public UserGroupJSON root(@Nullable FieldPartial<Partial.UserGroup> partial) {
    WebResource jerseyResource = apply(partial);
    MultivaluedMap<String, String> queryParams = new MultivaluedMapImpl();
    UserGroupJSON userGroupJSON = prepare(jerseyResource.path("root").queryParams(queryParams)).method( "GET",new GenericType<UserGroupJSON>(){});
    if (userGroupJSON == null) throw new IllegalStateException("@NotNull method jetbrains/jetpass/client/accounts/UserGroupClient.root must not return null");
    return userGroupJSON;
  }

  /**
   * Returns a client for the roles of one group, rooted at usergroups/{id}/roles and sharing this
   * client's token holder; no request is sent here.
   */
  @NotNull
  public RoleClient getRolesClient(@NotNull String userGroupId) {
    RoleClient UserGroupClient_RoleClient = new RoleClient(path(userGroupId), container);
    if( UserGroupClient_RoleClient == null) throw new IllegalStateException("@NotNull method jetbrains/jetpass/client/accounts/UserGroupClient.getRolesClient must not return null");
    return UserGroupClient_RoleClient;
  }

  /**
   * Returns a client for the project roles of one group, rooted at usergroups/{id}/projectroles;
   * creating it makes no network call.
   */
  @NotNull
  public ProjectRoleClient getProjectrolesClient(@NotNull String userGroupId) {
    ProjectRoleClient UserGroupClient_ProjectRoleClient = new ProjectRoleClient(path(userGroupId), container);
    if( UserGroupClient_ProjectRoleClient == null) throw new IllegalStateException("@NotNull method jetbrains/jetpass/client/accounts/UserGroupClient.getProjectrolesClient must not return null");
    return UserGroupClient_ProjectRoleClient;
  }

  /**
   * Returns a client for the subgroups of one group, rooted at usergroups/{id}/subgroups, sharing
   * the same token holder.
   */
  @NotNull
  public SubgroupClient getSubgroupsClient(@NotNull String userGroupId) {
    SubgroupClient UserGroupClient_SubgroupClient = new SubgroupClient(path(userGroupId), container);
    if( UserGroupClient_SubgroupClient == null) throw new IllegalStateException("@NotNull method jetbrains/jetpass/client/accounts/UserGroupClient.getSubgroupsClient must not return null");
    return UserGroupClient_SubgroupClient;
  }

  /**
   * Returns a client for the member users of one group, rooted at usergroups/{id}/users; the id is
   * not checked against the server here.
   */
  @NotNull
  public UserClient getUsersClient(@NotNull String userGroupId) {
    UserClient UserGroupClient_UserClient = new UserClient(path(userGroupId), container);
    if( UserGroupClient_UserClient == null) throw new IllegalStateException("@NotNull method jetbrains/jetpass/client/accounts/UserGroupClient.getUsersClient must not return null");
    return UserGroupClient_UserClient;
  }

  /**
   * Lists groups one page at a time; both the optional filter and the optional partial are applied
   * to the collection resource before the GET.
   */
  @NotNull
  public Page getUserGroupPage(@Nullable BaseFilter filter, @Nullable FieldPartial<Partial.UserGroup> partial) {
    Page userGroupClient_Page = prepare(apply(partial, filter)).get(Page.class);
    if( userGroupClient_Page == null) throw new IllegalStateException("@NotNull method jetbrains/jetpass/client/accounts/UserGroupClient.getUserGroupPage must not return null");
    return userGroupClient_Page;
  }

  /**
   * Page body for group listings; with field access, JAXB fills the usergroups field directly from
   * the element of that name.
   */
  @XmlRootElement(name = "page")
  @XmlAccessorType(XmlAccessType.FIELD)
  @XmlSeeAlso(BasePage.class)
  public static class Page extends BasePage<UserGroupJSON> {

    /**
     * Stays null when the response has no usergroups element; the getters below hide that case.
     */
    @XmlElement(name = "usergroups")
    private List<UserGroupJSON> usergroups;

    /**
     * Same list as getItems, under a name that matches the element.
     */
    @NotNull
    public List<UserGroupJSON> getUsergroups() {
      List<UserGroupJSON> userGroupClientPageUserGroupJSONList = getItems();
      if( userGroupClientPageUserGroupJSONList == null) throw new IllegalStateException("@NotNull method jetbrains/jetpass/client/accounts/UserGroupClient$Page.getUsergroups must not return null");
      return userGroupClientPageUserGroupJSONList;
    }

    @Override
    @NotNull
    public List<UserGroupJSON> getItems() {
      // When the field is null, a new empty list is returned and not stored, so adding to it does
      // not change the page.
      List<UserGroupJSON> userGroupClientPageUserGroupJSONList = usergroups != null ? usergroups : new ArrayList<UserGroupJSON>(0);
      if( userGroupClientPageUserGroupJSONList == null) throw new IllegalStateException("@NotNull method jetbrains/jetpass/client/accounts/UserGroupClient$Page.getItems must not return null");
      return userGroupClientPageUserGroupJSONList;
    }

  }

  /**
   * The Filter constructor is private, so this factory is how callers outside the class get a
   * group filter for getUserGroupPage.
   */
  @NotNull
  public static Filter filter() {
    Filter UserGroupClient_Filter = new Filter();
    if( UserGroupClient_Filter == null) throw new IllegalStateException("@NotNull method jetbrains/jetpass/client/accounts/UserGroupClient.filter must not return null");
    return UserGroupClient_Filter;
  }

  /**
   * Adds nothing to BaseFilter; the self-type parameter lets the inherited builder methods return
   * Filter.
   */
  public static class Filter extends BaseFilter<Filter> {
    private Filter() {
    }
  }

  /**
   * Roles of one group; instances come only from getRolesClient, because the constructor is
   * private.
   */
  public static class RoleClient extends BaseClient {

    private RoleClient(WebResource webResource, TokenHolder container) {
      // The roles segment is added to the group's resource, giving usergroups/{id}/roles.
      super(webResource.path("roles"), container);
    }

    @NotNull
    public SpaceRoleJSON addRole(@NotNull SpaceRoleJSON entity, @Nullable FieldPartial<Partial.SpaceRole> partial) {
      SpaceRoleJSON spaceRoleJSON = prepare(apply(partial)).post(SpaceRoleJSON.class, entity);
      if( spaceRoleJSON == null) throw new IllegalStateException("@NotNull method jetbrains/jetpass/client/accounts/UserGroupClient$RoleClient.addRole must not return null");
      return spaceRoleJSON;
    }

    @NotNull
    public SpaceRoleJSON getRole(@NotNull String spaceRoleId, @Nullable FieldPartial<Partial.SpaceRole> partial) {
      // Reads one role at roles/{spaceRoleId}; an error status, 404 included, surfaces as a Jersey
      // exception because no catch is present.
      SpaceRoleJSON spaceRoleJSON = prepare(apply(partial).path(spaceRoleId)).get(SpaceRoleJSON.class);
      if( spaceRoleJSON == null) throw new IllegalStateException("@NotNull method jetbrains/jetpass/client/accounts/UserGroupClient$RoleClient.getRole must not return null");
      return spaceRoleJSON;
    }

    /**
     * DELETE on roles/{spaceRoleId}, built without a partial.
     */
    public void removeRole(@NotNull String spaceRoleId) {
      prepare(path(spaceRoleId)).delete();
    }

    @NotNull
    public Page getRolePage(@Nullable Filter filter, @Nullable FieldPartial<Partial.SpaceRole> partial) {
      Page userGroupClient_RoleClient_Page = prepare(apply(partial, filter)).get(Page.class);
      if( userGroupClient_RoleClient_Page == null) throw new IllegalStateException("@NotNull method jetbrains/jetpass/client/accounts/UserGroupClient$RoleClient.getRolePage must not return null");
      return userGroupClient_RoleClient_Page;
    }

    /**
     * The private constructor means only code nested in UserGroupClient can create this filter.
     */
    public static class Filter extends BaseFilter<Filter> {
      private Filter() {
      }
    }

    /**
     * Page body for role listings, read from the roles element.
     */
    @XmlRootElement(name = "page")
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlSeeAlso(BasePage.class)
    public static class Page extends BasePage<SpaceRoleJSON> {

      /**
       * Null when the page omits the roles element.
       */
      @XmlElement(name = "roles")
      private List<SpaceRoleJSON> roles;

      /**
       * Delegates to getItems, so it is empty, not null, when the element is missing.
       */
      @NotNull
      public List<SpaceRoleJSON> getRoles() {
        List<SpaceRoleJSON> userGroupClient_RoleClient_PageSpaceRoleJSONList = getItems();
        if( userGroupClient_RoleClient_PageSpaceRoleJSONList == null) throw new IllegalStateException("@NotNull method jetbrains/jetpass/client/accounts/UserGroupClient$RoleClient$Page.getRoles must not return null");
        return userGroupClient_RoleClient_PageSpaceRoleJSONList;
      }

      @Override
      @NotNull
      public List<SpaceRoleJSON> getItems() {
        // A missing element yields a fresh empty list that is not kept on the page.
        List<SpaceRoleJSON> userGroupClient_RoleClient_PageSpaceRoleJSONList = roles != null ? roles : new ArrayList<SpaceRoleJSON>(0);
        if( userGroupClient_RoleClient_PageSpaceRoleJSONList == null) throw new IllegalStateException("@NotNull method jetbrains/jetpass/client/accounts/UserGroupClient$RoleClient$Page.getItems must not return null");
        return userGroupClient_RoleClient_PageSpaceRoleJSONList;
      }

    }

  }

  /**
   * Project roles of one group; created only by getProjectrolesClient through the private
   * constructor.
   */
  public static class ProjectRoleClient extends BaseClient {

    private ProjectRoleClient(WebResource webResource, TokenHolder container) {
      // Produces usergroups/{id}/projectroles as the base of every request in this client.
      super(webResource.path("projectroles"), container);
    }

    @NotNull
    public ProjectRoleJSON addProjectRole(@NotNull ProjectRoleJSON entity, @Nullable FieldPartial<Partial.ProjectRole> partial) {
      ProjectRoleJSON projectRoleJSON = prepare(apply(partial)).post(ProjectRoleJSON.class, entity);
      if( projectRoleJSON == null) throw new IllegalStateException("@NotNull method jetbrains/jetpass/client/accounts/UserGroupClient$ProjectRoleClient.addProjectRole must not return null");
      return projectRoleJSON;
    }

    @NotNull
    public ProjectRoleJSON getProjectRole(@NotNull String projectRoleId, @Nullable FieldPartial<Partial.ProjectRole> partial) {
      // Reads one project role by id; error statuses propagate as Jersey exceptions instead of
      // null.
      ProjectRoleJSON projectRoleJSON = prepare(apply(partial).path(projectRoleId)).get(ProjectRoleJSON.class);
      if( projectRoleJSON == null) throw new IllegalStateException("@NotNull method jetbrains/jetpass/client/accounts/UserGroupClient$ProjectRoleClient.getProjectRole must not return null");
      return projectRoleJSON;
    }

    /**
     * Deletes one project role from the group, with no partial applied.
     */
    public void removeProjectRole(@NotNull String projectRoleId) {
      prepare(path(projectRoleId)).delete();
    }

    @NotNull
    public Page getProjectRolePage(@Nullable Filter filter, @Nullable FieldPartial<Partial.ProjectRole> partial) {
      Page userGroupClient_ProjectRoleClient_Page = prepare(apply(partial, filter)).get(Page.class);
      if( userGroupClient_ProjectRoleClient_Page == null) throw new IllegalStateException("@NotNull method jetbrains/jetpass/client/accounts/UserGroupClient$ProjectRoleClient.getProjectRolePage must not return null");
      return userGroupClient_ProjectRoleClient_Page;
    }

    /**
     * Filter for project-role pages, creatable only inside UserGroupClient.
     */
    public static class Filter extends BaseFilter<Filter> {
      private Filter() {
      }
    }

    /**
     * Page body for project-role listings, bound to the projectroles element.
     */
    @XmlRootElement(name = "page")
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlSeeAlso(BasePage.class)
    public static class Page extends BasePage<ProjectRoleJSON> {

      @XmlElement(name = "projectroles")
      private List<ProjectRoleJSON> projectroles;

      /**
       * Same list as getItems.
       */
      @NotNull
      public List<ProjectRoleJSON> getProjectroles() {
        List<ProjectRoleJSON> userGroupClient_ProjectRoleClient_PageProjectRoleJSONList = getItems();
        if( userGroupClient_ProjectRoleClient_PageProjectRoleJSONList == null) throw new IllegalStateException("@NotNull method jetbrains/jetpass/client/accounts/UserGroupClient$ProjectRoleClient$Page.getProjectroles must not return null");
        return userGroupClient_ProjectRoleClient_PageProjectRoleJSONList;
      }

      @Override
      @NotNull
      public List<ProjectRoleJSON> getItems() {
        // Falls back to a new empty list when the element is missing.
        List<ProjectRoleJSON> userGroupClient_ProjectRoleClient_PageProjectRoleJSONList = projectroles != null ? projectroles : new ArrayList<ProjectRoleJSON>(0);
        if( userGroupClient_ProjectRoleClient_PageProjectRoleJSONList == null) throw new IllegalStateException("@NotNull method jetbrains/jetpass/client/accounts/UserGroupClient$ProjectRoleClient$Page.getItems must not return null");
        return userGroupClient_ProjectRoleClient_PageProjectRoleJSONList;
      }

    }

  }

  /**
   * Subgroups of one group; obtained through getSubgroupsClient.
   */
  public static class SubgroupClient extends BaseClient {

    private SubgroupClient(WebResource webResource, TokenHolder container) {
      // Requests go to usergroups/{id}/subgroups.
      super(webResource.path("subgroups"), container);
    }

    @NotNull
    public UserGroupJSON addSubgroup(@NotNull UserGroupJSON entity, @Nullable FieldPartial<Partial.UserGroup> partial) {
      UserGroupJSON userGroupJSON = prepare(apply(partial)).post(UserGroupJSON.class, entity);
      if( userGroupJSON == null) throw new IllegalStateException("@NotNull method jetbrains/jetpass/client/accounts/UserGroupClient$SubgroupClient.addSubgroup must not return null");
      return userGroupJSON;
    }

    @NotNull
    public UserGroupJSON getSubgroup(@NotNull String userGroupId, @Nullable FieldPartial<Partial.UserGroup> partial) {
      // Reads one subgroup by id; unlike getUserGroup, a 404 is not turned into null and reaches
      // the caller as an exception.
      UserGroupJSON userGroupJSON = prepare(apply(partial).path(userGroupId)).get(UserGroupJSON.class);
      if( userGroupJSON == null) throw new IllegalStateException("@NotNull method jetbrains/jetpass/client/accounts/UserGroupClient$SubgroupClient.getSubgroup must not return null");
      return userGroupJSON;
    }

    /**
     * Sends DELETE for one subgroup id under this parent.
     */
    public void removeSubgroup(@NotNull String userGroupId) {
      prepare(path(userGroupId)).delete();
    }

    @NotNull
    public Page getSubgroupPage(@Nullable Filter filter, @Nullable FieldPartial<Partial.UserGroup> partial) {
      Page userGroupClient_SubgroupClient_Page = prepare(apply(partial, filter)).get(Page.class);
      if( userGroupClient_SubgroupClient_Page == null) throw new IllegalStateException("@NotNull method jetbrains/jetpass/client/accounts/UserGroupClient$SubgroupClient.getSubgroupPage must not return null");
      return userGroupClient_SubgroupClient_Page;
    }

    /**
     * Filter for subgroup pages; its constructor is private.
     */
    public static class Filter extends BaseFilter<Filter> {
      private Filter() {
      }
    }

    /**
     * Page body for subgroup listings, bound to the subgroups element.
     */
    @XmlRootElement(name = "page")
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlSeeAlso(BasePage.class)
    public static class Page extends BasePage<UserGroupJSON> {

      @XmlElement(name = "subgroups")
      private List<UserGroupJSON> subgroups;

      /**
       * Returns getItems, so never null.
       */
      @NotNull
      public List<UserGroupJSON> getSubgroups() {
        List<UserGroupJSON> userGroupClient_SubgroupClient_PageUserGroupJSONList = getItems();
        if( userGroupClient_SubgroupClient_PageUserGroupJSONList == null) throw new IllegalStateException("@NotNull method jetbrains/jetpass/client/accounts/UserGroupClient$SubgroupClient$Page.getSubgroups must not return null");
        return userGroupClient_SubgroupClient_PageUserGroupJSONList;
      }

      @Override
      @NotNull
      public List<UserGroupJSON> getItems() {
        // A missing subgroups element gives an empty list that is not stored back into the field.
        List<UserGroupJSON> userGroupClient_SubgroupClient_PageUserGroupJSONList = subgroups != null ? subgroups : new ArrayList<UserGroupJSON>(0);
        if( userGroupClient_SubgroupClient_PageUserGroupJSONList == null) throw new IllegalStateException("@NotNull method jetbrains/jetpass/client/accounts/UserGroupClient$SubgroupClient$Page.getItems must not return null");
        return userGroupClient_SubgroupClient_PageUserGroupJSONList;
      }

    }

  }

  /**
   * Users in one group; obtained through getUsersClient.
   */
  public static class UserClient extends BaseClient {

    private UserClient(WebResource webResource, TokenHolder container) {
      // Requests go to usergroups/{id}/users.
      super(webResource.path("users"), container);
    }

    @NotNull
    public UserJSON addUser(@NotNull UserJSON entity, @Nullable FieldPartial<Partial.User> partial) {
      UserJSON userJSON = prepare(apply(partial)).post(UserJSON.class, entity);
      if( userJSON == null) throw new IllegalStateException("@NotNull method jetbrains/jetpass/client/accounts/UserGroupClient$UserClient.addUser must not return null");
      return userJSON;
    }

    @NotNull
    public UserJSON getUser(@NotNull String userId, @Nullable FieldPartial<Partial.User> partial) {
      // Reads one member user by id; an error status surfaces as a Jersey exception.
      UserJSON userJSON = prepare(apply(partial).path(userId)).get(UserJSON.class);
      if( userJSON == null) throw new IllegalStateException("@NotNull method jetbrains/jetpass/client/accounts/UserGroupClient$UserClient.getUser must not return null");
      return userJSON;
    }

    /**
     * Sends DELETE to users/{userId} below the group, with no partial.
     */
    public void removeUser(@NotNull String userId) {
      prepare(path(userId)).delete();
    }

    @NotNull
    public Page getUserPage(@Nullable Filter filter, @Nullable FieldPartial<Partial.User> partial) {
      Page userGroupClient_UserClient_Page = prepare(apply(partial, filter)).get(Page.class);
      if( userGroupClient_UserClient_Page == null) throw new IllegalStateException("@NotNull method jetbrains/jetpass/client/accounts/UserGroupClient$UserClient.getUserPage must not return null");
      return userGroupClient_UserClient_Page;
    }

    /**
     * Filter for user pages, creatable only from code nested in UserGroupClient.
     */
    public static class Filter extends BaseFilter<Filter> {
      private Filter() {
      }
    }

    /**
     * Page body for user listings, bound to the users element.
     */
    @XmlRootElement(name = "page")
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlSeeAlso(BasePage.class)
    public static class Page extends BasePage<UserJSON> {

      @XmlElement(name = "users")
      private List<UserJSON> users;

      /**
       * Same list as getItems.
       */
      @NotNull
      public List<UserJSON> getUsers() {
        List<UserJSON> userGroupClient_UserClient_PageUserJSONList = getItems();
        if( userGroupClient_UserClient_PageUserJSONList == null) throw new IllegalStateException("@NotNull method jetbrains/jetpass/client/accounts/UserGroupClient$UserClient$Page.getUsers must not return null");
        return userGroupClient_UserClient_PageUserJSONList;
      }

      @Override
      @NotNull
      public List<UserJSON> getItems() {
        // Null field becomes a fresh empty list, so callers can iterate without a null check.
        List<UserJSON> userGroupClient_UserClient_PageUserJSONList = users != null ? users : new ArrayList<UserJSON>(0);
        if( userGroupClient_UserClient_PageUserJSONList == null) throw new IllegalStateException("@NotNull method jetbrains/jetpass/client/accounts/UserGroupClient$UserClient$Page.getItems must not return null");
        return userGroupClient_UserClient_PageUserJSONList;
      }

    }

  }

}
