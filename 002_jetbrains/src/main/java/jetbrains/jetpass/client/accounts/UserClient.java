/*
 * Wraps the REST resources under rootResource/users. Each method makes one HTTP request and
 * decodes the reply into DTOs. Every request URL is built by apply, which adds the optional field
 * selection and, for page queries, the filter, and is then passed through prepare before the HTTP
 * verb is sent. Per-user sub-resources are reached through factory methods that build nested
 * clients on users/{userId}/... and hand them the same token holder. Page replies decode into
 * nested Page types whose item lists are never null, and getUser and getUserByName turn a 404 into
 * null.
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
import jetbrains.jetpass.rest.dto.DetailsJSON;
import jetbrains.jetpass.rest.dto.ProfileJSON;
import jetbrains.jetpass.rest.dto.ProjectRoleJSON;
import jetbrains.jetpass.rest.dto.QueryAssistJSON;
import jetbrains.jetpass.rest.dto.SpaceRoleJSON;
import jetbrains.jetpass.rest.dto.UserGroupJSON;
import jetbrains.jetpass.rest.dto.UserJSON;
import jetbrains.mps.webr.rpc.rest.json.common.runtime.BasePage;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Client for the users collection. It declares no fields of its own; the root resource and token
 * holder it works with are kept by BaseClient, and the nested clients below reuse the same two
 * values.
 */
public class UserClient extends BaseClient {

  /**
   * Builds a client with no token holder; what a null holder means for requests is up to
   * BaseClient.
   */
  public UserClient(@NotNull WebResource rootResource) {
    this(rootResource, null);
  }

  public UserClient(@NotNull WebResource rootResource, TokenHolder container) {
    // The users segment is appended once here, so every later path(id) or apply(fields).path("me")
    // resolves under rootResource/users.
    super(rootResource.path("users"), container);
  }

  @NotNull
  public Page getUserPage(@Nullable BaseFilter filter, @Nullable FieldPartial<Partial.User> fields) {
    Page _tmpVar = prepare(apply(fields, filter)).get(Page.class);
    if (_tmpVar == null) throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "jetbrains/jetpass/client/accounts/UserClient", "getUserPage"));
    return _tmpVar;
  }

  @NotNull
  public UserJSON createUser(@NotNull UserJSON entity, @Nullable FieldPartial<Partial.User> fields) {
    if (entity == null) throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "entity", "jetbrains/jetpass/client/accounts/UserClient", "createUser"));
    // POSTs the entity to users and returns the object decoded from the reply, shaped by fields,
    // rather than the argument that was passed in.
    UserJSON _tmpVar = prepare(apply(fields)).post(UserJSON.class, entity);
    if (_tmpVar == null) throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "jetbrains/jetpass/client/accounts/UserClient", "createUser"));
    return _tmpVar;
  }

  /**
   * Unlike the role, group and detail lookups in the nested clients, this one returns null when
   * the server answers 404 instead of throwing; see get.
   */
  @Nullable
  public UserJSON getUser(@NotNull String userId, @Nullable FieldPartial<Partial.User> fields) {
    if (userId == null) throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "userId", "jetbrains/jetpass/client/accounts/UserClient", "getUser"));
    // A null property means no extra segment, so the request goes to users/{userId}.
    return get(null, userId, fields);
  }

  @Nullable
  public UserJSON getUserByName(@NotNull String name, @Nullable FieldPartial<Partial.User> fields) {
    if (name == null) throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "name", "jetbrains/jetpass/client/accounts/UserClient", "getUserByName"));
    // For example, the name alice resolves to users/byname/alice.
    return get("byname", name, fields);
  }

  /**
   * Shared lookup for getUser and getUserByName: it builds users[/property]/name on top of the
   * field selection, sends a GET, and maps only a 404 to null.
   */
  private UserJSON get(String property, String name, @Nullable FieldPartial<Partial.User> fields) {
    WebResource _path = apply(fields);
    // The property segment is optional and must come before the name. Reversing the two would
    // request alice/byname instead of byname/alice.
    if (property != null) {
      _path = _path.path(property);
    }
    // The name is added as a single path segment after any property segment.
    _path = _path.path(name);
    try {
      return prepare(_path).get(UserJSON.class);
    } catch (UniformInterfaceException e) {
      // Only 404 becomes null. Any other status, for example 403 or 500, is rethrown unchanged, so
      // callers still see authorization and server failures.
      if (e.getResponse().getStatus() == ClientResponse.Status.NOT_FOUND.getStatusCode()) {
        return null;
      }
      throw e;
    }
  }

  public void deleteUser(@NotNull String userId) {
    if (userId == null) throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "userId", "jetbrains/jetpass/client/accounts/UserClient", "deleteUser"));
    // Uses path(userId) directly, so no field selection is applied. No body is sent and no reply
    // entity is decoded.
    prepare(path(userId)).delete();
  }

  public void updateUser(@NotNull String userId, @NotNull UserJSON entity) {
    if (userId == null) throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "userId", "jetbrains/jetpass/client/accounts/UserClient", "updateUser"));
    if (entity == null) throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "entity", "jetbrains/jetpass/client/accounts/UserClient", "updateUser"));
    // Sends the entity by POST to users/{userId} and does not decode the reply. To see the stored
    // state after the update, call getUser again.
    prepare(path(userId)).post(entity);
  }

  /**
   * Sends a POST to users/invite with every address as a query parameter and no body, and returns
   * the list of users decoded from the reply. Both the email list and the group may be null; a
   * null argument simply leaves its parameter out.
   */
  @NotNull
  public List<UserJSON> invite(@Nullable List<String> email, @Nullable String group, @Nullable FieldPartial<Partial.User> fields) {
    WebResource _partial = apply(fields);
    // A new map is built on each call, so parameters from one call never carry over into another.
    MultivaluedMap<String, String> _params = new MultivaluedMapImpl();

    if (email != null) {
      // Each address becomes its own repeated parameter. For example, the list [a@x, b@x] with
      // group g yields email=a@x&email=b@x&group=g; an empty list adds no email parameter.
      for (String _val : email) {
        // String.valueOf turns a null list element into the text "null", which is then sent as
        // that value.
        _params.add("email", String.valueOf(_val));
      }
    }
    if (group != null) {
      _params.add("group", String.valueOf(group));
    }
    {
      // The anonymous GenericType subclass keeps the List<UserJSON> type argument at runtime so
      // Jersey can decode a JSON array into typed elements; a plain List.class would lose the
      // element type.
      List<UserJSON> _tmpVar = prepare(_partial.path("invite").queryParams(_params)).method("POST", new GenericType<List<UserJSON>>() {
      });
      if (_tmpVar == null) throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "jetbrains/jetpass/client/accounts/UserClient", "invite"));
      return _tmpVar;
    }
  }

  /**
   * GETs users/me with the requested fields and decodes the single user it returns.
   */
  @NotNull
  public UserJSON me(@Nullable FieldPartial<Partial.User> fields) {
    WebResource _partial = apply(fields);
    MultivaluedMap<String, String> _params = new MultivaluedMapImpl();

    {
      // The parameter map is empty here, so queryParams adds nothing to the URL built by apply.
      UserJSON _tmpVar = prepare(_partial.path("me").queryParams(_params)).method("GET", new GenericType<UserJSON>() {
      });
      if (_tmpVar == null) throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "jetbrains/jetpass/client/accounts/UserClient", "me"));
      return _tmpVar;
    }
  }

  /**
   * GETs users/guest with the requested fields and decodes the single user it returns.
   */
  @NotNull
  public UserJSON guest(@Nullable FieldPartial<Partial.User> fields) {
    WebResource _partial = apply(fields);
    MultivaluedMap<String, String> _params = new MultivaluedMapImpl();

    {
      UserJSON _tmpVar = prepare(_partial.path("guest").queryParams(_params)).method("GET", new GenericType<UserJSON>() {
      });
      if (_tmpVar == null) throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "jetbrains/jetpass/client/accounts/UserClient", "guest"));
      return _tmpVar;
    }
  }

  /**
   * GETs users/queryAssist with the optional query text and caret position and returns the
   * server's assist data. The field selection type here is Partial.QueryAssist, not Partial.User.
   */
  @NotNull
  public QueryAssistJSON queryAssist(@Nullable String query, @Nullable Integer caret, @Nullable FieldPartial<Partial.QueryAssist> fields) {
    WebResource _partial = apply(fields);
    MultivaluedMap<String, String> _params = new MultivaluedMapImpl();

    if (query != null) {
      _params.add("query", String.valueOf(query));
    }
    if (caret != null) {
      // The caret is sent as a decimal string. For example, the query "login: al" with caret 9
      // adds query=login: al&caret=9, with URL encoding left to Jersey.
      _params.add("caret", String.valueOf(caret));
    }
    {
      QueryAssistJSON _tmpVar = prepare(_partial.path("queryAssist").queryParams(_params)).method("GET", new GenericType<QueryAssistJSON>() {
      });
      if (_tmpVar == null) throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "jetbrains/jetpass/client/accounts/UserClient", "queryAssist"));
      return _tmpVar;
    }
  }

  /**
   * POSTs the array of users as the request body to users/merge. Login, visibleName, email, jabber
   * and banned travel as query parameters, and only the non-null ones are added. Returns the
   * single user decoded from the reply.
   */
  @NotNull
  public UserJSON merge(@Nullable String login, @Nullable String visibleName, @Nullable String email, @Nullable String jabber, @Nullable Boolean banned, @NotNull UserJSON[] entity, @Nullable FieldPartial<Partial.User> fields) {
    // Only a null array is rejected. An empty array passes this check and is sent as given.
    if (entity == null) throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "entity", "jetbrains/jetpass/client/accounts/UserClient", "merge"));
    WebResource _partial = apply(fields);
    MultivaluedMap<String, String> _params = new MultivaluedMapImpl();

    if (login != null) {
      _params.add("login", String.valueOf(login));
    }
    if (visibleName != null) {
      _params.add("visibleName", String.valueOf(visibleName));
    }
    if (email != null) {
      _params.add("email", String.valueOf(email));
    }
    if (jabber != null) {
      _params.add("jabber", String.valueOf(jabber));
    }
    if (banned != null) {
      // Boolean.valueOf text is "true" or "false". A null banned leaves the parameter out
      // entirely, which is distinct from sending false.
      _params.add("banned", String.valueOf(banned));
    }
    {
      // The array becomes the request body, while the selected fields and scalar values stay in
      // the URL.
      UserJSON _tmpVar = prepare(_partial.path("merge").queryParams(_params)).method("POST", new GenericType<UserJSON>() {
      }, entity);
      if (_tmpVar == null) throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "jetbrains/jetpass/client/accounts/UserClient", "merge"));
      return _tmpVar;
    }
  }

  /**
   * POSTs the profile to users/{userId}/verifyContact and returns the profile decoded from the
   * reply, using Partial.Profile for the field selection.
   */
  @NotNull
  public ProfileJSON verifyContact(@NotNull String userId, @NotNull ProfileJSON entity, @Nullable FieldPartial<Partial.Profile> fields) {
    if (userId == null) throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "userId", "jetbrains/jetpass/client/accounts/UserClient", "verifyContact"));
    if (entity == null) throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "entity", "jetbrains/jetpass/client/accounts/UserClient", "verifyContact"));
    WebResource _partial = apply(fields);
    MultivaluedMap<String, String> _params = new MultivaluedMapImpl();

    {
      // The segments are appended in order, userId then verifyContact. The parameter map is empty,
      // so the query string holds only what apply produced.
      ProfileJSON _tmpVar = prepare(_partial.path(userId).path("verifyContact").queryParams(_params)).method("POST", new GenericType<ProfileJSON>() {
      }, entity);
      if (_tmpVar == null) throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "jetbrains/jetpass/client/accounts/UserClient", "verifyContact"));
      return _tmpVar;
    }
  }

  /**
   * JAXB view of one page of users. Field access maps the private list straight from the users
   * element, and BasePage is listed in XmlSeeAlso so the binding context also knows the base type.
   */
  @XmlRootElement(name = "page")
  @XmlAccessorType(XmlAccessType.FIELD)
  @XmlSeeAlso( {
    BasePage.class
  })
  public static class Page extends BasePage<UserJSON> {
    // Filled only by JAXB during decoding. It stays null when the reply has no users element.
    @XmlElement(name = "users")
    private List<UserJSON> users;

    // Returns the same list as getItems under a name specific to users.
    @NotNull
    public List<UserJSON> getUsers() {
      List<UserJSON> _tmpVar = getItems();
      if (_tmpVar == null) throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "jetbrains/jetpass/client/accounts/UserClient$Page", "getUsers"));
      return _tmpVar;
    }

    @Override
    @NotNull
    public List<UserJSON> getItems() {
      // A missing element yields a new empty list on each call. Changes to that list are not
      // stored in the page, but changes to a decoded list are.
      List<UserJSON> _tmpVar = users != null ? users : new ArrayList<UserJSON>(0);
      if (_tmpVar == null) throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "jetbrains/jetpass/client/accounts/UserClient$Page", "getItems"));
      return _tmpVar;
    }
  }

  /**
   * The constructor is private, so code outside UserClient obtains a Filter through filter().
   * BaseFilter supplies the criteria, and apply reads them.
   */
  public static class Filter extends BaseFilter<Filter> {
    private Filter() {
    }
  }

  /**
   * Client for one user's details. Its base is users/{userId}/userdetails and it offers page, add,
   * get and remove calls on that collection.
   */
  public static class UserDetailClient extends BaseClient {

    private UserDetailClient(WebResource rootResource, TokenHolder container) {
      // The root passed in is already users/{userId}, built by getUserdetailsClient, so every
      // request lands under that user.
      super(rootResource.path("userdetails"), container);
    }

    @NotNull
    public UserDetailClient.Page getUserDetailPage(@Nullable UserDetailClient.Filter filter, @Nullable FieldPartial<Partial.Details> fields) {
      // Same flow as getUserPage: apply folds in the filter and fields, and the body decodes into
      // this class's own Page.
      Page _tmpVar = prepare(apply(fields, filter)).get(Page.class);
      if (_tmpVar == null) throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "jetbrains/jetpass/client/accounts/UserClient$UserDetailClient", "getUserDetailPage"));
      return _tmpVar;
    }

    @NotNull
    public DetailsJSON addUserDetail(@NotNull DetailsJSON entity, @Nullable FieldPartial<Partial.Details> fields) {
      if (entity == null) throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "entity", "jetbrains/jetpass/client/accounts/UserClient$UserDetailClient", "addUserDetail"));
      // POSTs the new detail to the user's userdetails collection and returns the detail decoded
      // from the reply.
      DetailsJSON _tmpVar = prepare(apply(fields)).post(DetailsJSON.class, entity);
      if (_tmpVar == null) throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "jetbrains/jetpass/client/accounts/UserClient$UserDetailClient", "addUserDetail"));
      return _tmpVar;
    }

    @NotNull
    public DetailsJSON getUserDetail(@NotNull String id, @Nullable FieldPartial<Partial.Details> fields) {
      if (id == null) throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "id", "jetbrains/jetpass/client/accounts/UserClient$UserDetailClient", "getUserDetail"));
      // No 404 handling exists here. A missing id surfaces as the exception Jersey throws instead
      // of a null result.
      DetailsJSON _tmpVar = prepare(apply(fields).path(id)).get(DetailsJSON.class);
      if (_tmpVar == null) throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "jetbrains/jetpass/client/accounts/UserClient$UserDetailClient", "getUserDetail"));
      return _tmpVar;
    }

    public void removeUserDetail(@NotNull String id) {
      if (id == null) throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "id", "jetbrains/jetpass/client/accounts/UserClient$UserDetailClient", "removeUserDetail"));
      // Deletes userdetails/{id} without any field selection and without decoding a body.
      prepare(path(id)).delete();
    }

    /**
     * JAXB page of details, read from the userdetails element. It follows the same never-null item
     * rule as the users Page.
     */
    @XmlRootElement(name = "page")
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlSeeAlso( {
      BasePage.class
    })
    public static class Page extends BasePage<DetailsJSON> {
      @XmlElement(name = "userdetails")
      private List<DetailsJSON> userdetails;

      @NotNull
      public List<DetailsJSON> getUserdetails() {
        List<DetailsJSON> _tmpVar = getItems();
        if (_tmpVar == null) throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "jetbrains/jetpass/client/accounts/UserClient$UserDetailClient$Page", "getUserdetails"));
        return _tmpVar;
      }

      @Override
      @NotNull
      public List<DetailsJSON> getItems() {
        // A missing element gives a fresh empty list, so callers can iterate without a null check.
        List<DetailsJSON> _tmpVar = userdetails != null ? userdetails : new ArrayList<DetailsJSON>(0);
        if (_tmpVar == null) throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "jetbrains/jetpass/client/accounts/UserClient$UserDetailClient$Page", "getItems"));
        return _tmpVar;
      }
    }

    /**
     * The private constructor limits creation to code inside UserClient.
     */
    public static class Filter extends BaseFilter<UserDetailClient.Filter> {
      private Filter() {
      }
    }
  }

  /**
   * Client for one user's space roles under users/{userId}/roles. It uses SpaceRoleJSON for both
   * request and reply bodies.
   */
  public static class RoleClient extends BaseClient {

    private RoleClient(WebResource rootResource, TokenHolder container) {
      // The root passed in is users/{userId}, so the base path becomes users/{userId}/roles.
      super(rootResource.path("roles"), container);
    }

    @NotNull
    public RoleClient.Page getRolePage(@Nullable RoleClient.Filter filter, @Nullable FieldPartial<Partial.SpaceRole> fields) {
      // Lists roles, with the filter and fields applied through apply, and decodes the reply into
      // RoleClient.Page.
      Page _tmpVar = prepare(apply(fields, filter)).get(Page.class);
      if (_tmpVar == null) throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "jetbrains/jetpass/client/accounts/UserClient$RoleClient", "getRolePage"));
      return _tmpVar;
    }

    @NotNull
    public SpaceRoleJSON addRole(@NotNull SpaceRoleJSON entity, @Nullable FieldPartial<Partial.SpaceRole> fields) {
      if (entity == null) throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "entity", "jetbrains/jetpass/client/accounts/UserClient$RoleClient", "addRole"));
      // POSTs the role to the roles collection and returns the role decoded from the reply.
      SpaceRoleJSON _tmpVar = prepare(apply(fields)).post(SpaceRoleJSON.class, entity);
      if (_tmpVar == null) throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "jetbrains/jetpass/client/accounts/UserClient$RoleClient", "addRole"));
      return _tmpVar;
    }

    @NotNull
    public SpaceRoleJSON getRole(@NotNull String id, @Nullable FieldPartial<Partial.SpaceRole> fields) {
      if (id == null) throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "id", "jetbrains/jetpass/client/accounts/UserClient$RoleClient", "getRole"));
      // GETs roles/{id}. Error statuses, 404 included, propagate as Jersey exceptions.
      SpaceRoleJSON _tmpVar = prepare(apply(fields).path(id)).get(SpaceRoleJSON.class);
      if (_tmpVar == null) throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "jetbrains/jetpass/client/accounts/UserClient$RoleClient", "getRole"));
      return _tmpVar;
    }

    public void removeRole(@NotNull String id) {
      if (id == null) throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "id", "jetbrains/jetpass/client/accounts/UserClient$RoleClient", "removeRole"));
      // Deletes roles/{id} without any field selection.
      prepare(path(id)).delete();
    }

    /**
     * JAXB page of roles read from the roles element, with items that are never null.
     */
    @XmlRootElement(name = "page")
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlSeeAlso( {
      BasePage.class
    })
    public static class Page extends BasePage<SpaceRoleJSON> {
      @XmlElement(name = "roles")
      private List<SpaceRoleJSON> roles;

      @NotNull
      public List<SpaceRoleJSON> getRoles() {
        List<SpaceRoleJSON> _tmpVar = getItems();
        if (_tmpVar == null) throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "jetbrains/jetpass/client/accounts/UserClient$RoleClient$Page", "getRoles"));
        return _tmpVar;
      }

      @Override
      @NotNull
      public List<SpaceRoleJSON> getItems() {
        List<SpaceRoleJSON> _tmpVar = roles != null ? roles : new ArrayList<SpaceRoleJSON>(0);
        if (_tmpVar == null) throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "jetbrains/jetpass/client/accounts/UserClient$RoleClient$Page", "getItems"));
        return _tmpVar;
      }
    }

    public static class Filter extends BaseFilter<RoleClient.Filter> {
      private Filter() {
      }
    }
  }

  /**
   * Client for one user's project roles under users/{userId}/projectroles, using ProjectRoleJSON
   * bodies.
   */
  public static class ProjectRoleClient extends BaseClient {

    private ProjectRoleClient(WebResource rootResource, TokenHolder container) {
      super(rootResource.path("projectroles"), container);
    }

    @NotNull
    public ProjectRoleClient.Page getProjectRolePage(@Nullable ProjectRoleClient.Filter filter, @Nullable FieldPartial<Partial.ProjectRole> fields) {
      // Lists project roles, with the filter and fields applied through apply.
      Page _tmpVar = prepare(apply(fields, filter)).get(Page.class);
      if (_tmpVar == null) throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "jetbrains/jetpass/client/accounts/UserClient$ProjectRoleClient", "getProjectRolePage"));
      return _tmpVar;
    }

    @NotNull
    public ProjectRoleJSON addProjectRole(@NotNull ProjectRoleJSON entity, @Nullable FieldPartial<Partial.ProjectRole> fields) {
      if (entity == null) throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "entity", "jetbrains/jetpass/client/accounts/UserClient$ProjectRoleClient", "addProjectRole"));
      ProjectRoleJSON _tmpVar = prepare(apply(fields)).post(ProjectRoleJSON.class, entity);
      if (_tmpVar == null) throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "jetbrains/jetpass/client/accounts/UserClient$ProjectRoleClient", "addProjectRole"));
      return _tmpVar;
    }

    @NotNull
    public ProjectRoleJSON getProjectRole(@NotNull String id, @Nullable FieldPartial<Partial.ProjectRole> fields) {
      if (id == null) throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "id", "jetbrains/jetpass/client/accounts/UserClient$ProjectRoleClient", "getProjectRole"));
      // GETs projectroles/{id}. Any error status, 404 included, is thrown rather than mapped to
      // null.
      ProjectRoleJSON _tmpVar = prepare(apply(fields).path(id)).get(ProjectRoleJSON.class);
      if (_tmpVar == null) throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "jetbrains/jetpass/client/accounts/UserClient$ProjectRoleClient", "getProjectRole"));
      return _tmpVar;
    }

    public void removeProjectRole(@NotNull String id) {
      if (id == null) throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "id", "jetbrains/jetpass/client/accounts/UserClient$ProjectRoleClient", "removeProjectRole"));
      // Deletes projectroles/{id} without any field selection.
      prepare(path(id)).delete();
    }

    /**
     * JAXB page of project roles read from the projectroles element, with items that are never
     * null.
     */
    @XmlRootElement(name = "page")
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlSeeAlso( {
      BasePage.class
    })
    public static class Page extends BasePage<ProjectRoleJSON> {
      @XmlElement(name = "projectroles")
      private List<ProjectRoleJSON> projectroles;

      @NotNull
      public List<ProjectRoleJSON> getProjectroles() {
        List<ProjectRoleJSON> _tmpVar = getItems();
        if (_tmpVar == null) throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "jetbrains/jetpass/client/accounts/UserClient$ProjectRoleClient$Page", "getProjectroles"));
        return _tmpVar;
      }

      @Override
      @NotNull
      public List<ProjectRoleJSON> getItems() {
        List<ProjectRoleJSON> _tmpVar = projectroles != null ? projectroles : new ArrayList<ProjectRoleJSON>(0);
        if (_tmpVar == null) throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "jetbrains/jetpass/client/accounts/UserClient$ProjectRoleClient$Page", "getItems"));
        return _tmpVar;
      }
    }

    public static class Filter extends BaseFilter<ProjectRoleClient.Filter> {
      private Filter() {
      }
    }
  }

  /**
   * Client for one user's groups under users/{userId}/groups, using UserGroupJSON bodies.
   */
  public static class GroupClient extends BaseClient {

    private GroupClient(WebResource rootResource, TokenHolder container) {
      super(rootResource.path("groups"), container);
    }

    @NotNull
    public GroupClient.Page getGroupPage(@Nullable GroupClient.Filter filter, @Nullable FieldPartial<Partial.UserGroup> fields) {
      // Lists groups, with the filter and fields applied through apply.
      Page _tmpVar = prepare(apply(fields, filter)).get(Page.class);
      if (_tmpVar == null) throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "jetbrains/jetpass/client/accounts/UserClient$GroupClient", "getGroupPage"));
      return _tmpVar;
    }

    @NotNull
    public UserGroupJSON addGroup(@NotNull UserGroupJSON entity, @Nullable FieldPartial<Partial.UserGroup> fields) {
      if (entity == null) throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "entity", "jetbrains/jetpass/client/accounts/UserClient$GroupClient", "addGroup"));
      // POSTs the group to the groups collection and returns the group decoded from the reply.
      UserGroupJSON _tmpVar = prepare(apply(fields)).post(UserGroupJSON.class, entity);
      if (_tmpVar == null) throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "jetbrains/jetpass/client/accounts/UserClient$GroupClient", "addGroup"));
      return _tmpVar;
    }

    @NotNull
    public UserGroupJSON getGroup(@NotNull String id, @Nullable FieldPartial<Partial.UserGroup> fields) {
      if (id == null) throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "id", "jetbrains/jetpass/client/accounts/UserClient$GroupClient", "getGroup"));
      // GETs groups/{id}. Any error status is thrown as a Jersey exception.
      UserGroupJSON _tmpVar = prepare(apply(fields).path(id)).get(UserGroupJSON.class);
      if (_tmpVar == null) throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "jetbrains/jetpass/client/accounts/UserClient$GroupClient", "getGroup"));
      return _tmpVar;
    }

    public void removeGroup(@NotNull String id) {
      if (id == null) throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "id", "jetbrains/jetpass/client/accounts/UserClient$GroupClient", "removeGroup"));
      // Deletes groups/{id} without any field selection.
      prepare(path(id)).delete();
    }

    /**
     * JAXB page of groups read from the groups element, with items that are never null.
     */
    @XmlRootElement(name = "page")
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlSeeAlso( {
      BasePage.class
    })
    public static class Page extends BasePage<UserGroupJSON> {
      @XmlElement(name = "groups")
      private List<UserGroupJSON> groups;

      @NotNull
      public List<UserGroupJSON> getGroups() {
        List<UserGroupJSON> _tmpVar = getItems();
        if (_tmpVar == null) throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "jetbrains/jetpass/client/accounts/UserClient$GroupClient$Page", "getGroups"));
        return _tmpVar;
      }

      @Override
      @NotNull
      public List<UserGroupJSON> getItems() {
        List<UserGroupJSON> _tmpVar = groups != null ? groups : new ArrayList<UserGroupJSON>(0);
        if (_tmpVar == null) throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "jetbrains/jetpass/client/accounts/UserClient$GroupClient$Page", "getItems"));
        return _tmpVar;
      }
    }

    public static class Filter extends BaseFilter<GroupClient.Filter> {
      private Filter() {
      }
    }
  }

  /**
   * Builds a new details client on each call, rooted at users/{userId}. It passes the container
   * value inherited from BaseClient, so the nested client uses the same token holder as this one.
   */
  @NotNull
  public UserDetailClient getUserdetailsClient(@NotNull String userId) {
    if (userId == null) throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "userId", "jetbrains/jetpass/client/accounts/UserClient", "getUserdetailsClient"));
    UserDetailClient _tmpVar = new UserDetailClient(this.path(userId), container);
    if (_tmpVar == null) throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "jetbrains/jetpass/client/accounts/UserClient", "getUserdetailsClient"));
    return _tmpVar;
  }

  /**
   * Builds a new roles client on each call, rooted at users/{userId}, with the same token holder.
   * For example, userId u1 gives users/u1/roles.
   */
  @NotNull
  public RoleClient getRolesClient(@NotNull String userId) {
    if (userId == null) throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "userId", "jetbrains/jetpass/client/accounts/UserClient", "getRolesClient"));
    RoleClient _tmpVar = new RoleClient(this.path(userId), container);
    if (_tmpVar == null) throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "jetbrains/jetpass/client/accounts/UserClient", "getRolesClient"));
    return _tmpVar;
  }

  /**
   * Builds a new project roles client on each call, rooted at users/{userId}/projectroles, with
   * the same token holder.
   */
  @NotNull
  public ProjectRoleClient getProjectrolesClient(@NotNull String userId) {
    if (userId == null) throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "userId", "jetbrains/jetpass/client/accounts/UserClient", "getProjectrolesClient"));
    ProjectRoleClient _tmpVar = new ProjectRoleClient(this.path(userId), container);
    if (_tmpVar == null) throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "jetbrains/jetpass/client/accounts/UserClient", "getProjectrolesClient"));
    return _tmpVar;
  }

  /**
   * Builds a new groups client on each call, rooted at users/{userId}/groups, with the same token
   * holder.
   */
  @NotNull
  public GroupClient getGroupsClient(@NotNull String userId) {
    if (userId == null) throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "userId", "jetbrains/jetpass/client/accounts/UserClient", "getGroupsClient"));
    GroupClient _tmpVar = new GroupClient(this.path(userId), container);
    if (_tmpVar == null) throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "jetbrains/jetpass/client/accounts/UserClient", "getGroupsClient"));
    return _tmpVar;
  }

  /**
   * The only way shown for code outside UserClient to obtain a users Filter, since its constructor
   * is private. Each call returns a new, independent filter.
   */
  @NotNull
  public static Filter filter() {
    Filter _tmpVar = new Filter();
    if (_tmpVar == null) throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "jetbrains/jetpass/client/accounts/UserClient", "filter"));
    return _tmpVar;
  }

}
