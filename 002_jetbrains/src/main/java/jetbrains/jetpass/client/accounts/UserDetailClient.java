/*
 * Provides create, read, update and delete access to user details, plus query-assist suggestions,
 * through the Jersey REST resource at the userdetails path beneath the given root. Each call
 * builds a WebResource with the inherited apply, path and prepare helpers, then sends the matching
 * HTTP method. Request and response bodies are DetailsJSON, and lists come back in the nested
 * Page. Only the single-item read turns a 404 into null; every other call leaves Jersey's errors
 * to propagate.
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
import jetbrains.jetpass.rest.dto.QueryAssistJSON;
import jetbrains.mps.webr.rpc.rest.json.common.runtime.BasePage;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UserDetailClient extends BaseClient {

  public UserDetailClient(@NotNull final WebResource rootResource) {
    // Passes null as the TokenHolder, so this instance is built without a token container.
    this(rootResource, null);
  }

  public UserDetailClient(@NotNull final WebResource rootResource, final TokenHolder container) {
    super(rootResource.path("userdetails"), container);
  }

  @NotNull
  public Page getUserDetailPage(@Nullable final BaseFilter filter, @Nullable final FieldPartial<Partial.Details> partial) {
    return prepare(apply(partial, filter)).get(Page.class);
  }

  @NotNull
  public DetailsJSON createUserDetail(@NotNull final DetailsJSON entity, @Nullable final FieldPartial<Partial.Details> partial) {
    // Posts to the collection resource itself, not to an id path. The server's reply, read as
    // DetailsJSON, is returned, so callers should use that result rather than the entity they
    // passed.
    return prepare(apply(partial)).post(DetailsJSON.class, entity);
  }

  @Nullable
  public DetailsJSON getUserDetail(@NotNull final String userDetailId, @Nullable final FieldPartial<Partial.Details> partial) {
    return get(null, userDetailId, partial);
  }

  /**
   * When byproperty is non-null it becomes a path segment ahead of key. The only caller here
   * passes null, so lookups are plain id paths such as .../u1.
   */
  private DetailsJSON get(String byproperty, String key, @Nullable final FieldPartial<Partial.Details> partial) {
    WebResource resource = apply(partial);
    if (byproperty != null) {
      resource = resource.path(byproperty);
    }
    resource = resource.path(key);
    try {
      return prepare(resource).get(DetailsJSON.class);
    } catch (UniformInterfaceException ex) {
      // a missing entity is reported as null, other errors are rethrown
      if (ex.getResponse().getStatus() == ClientResponse.Status.NOT_FOUND.getStatusCode()) {
        return null;
      }
      throw ex;
    }
  }

  public void deleteUserDetail(@NotNull final String userDetailId) {
    // Unlike get, this has no 404 handling, so deleting an id that does not exist surfaces
    // whatever Jersey raises for the error status.
    prepare(path(userDetailId)).delete();
  }

  public void updateUserDetail(@NotNull final String userDetailId, @NotNull final DetailsJSON entity) {
    // The update is a POST to the id path, with no PUT involved. Nothing from the response is
    // returned to the caller.
    prepare(path(userDetailId)).post(entity);
  }

  @NotNull
  public QueryAssistJSON queryAssist(@Nullable final String query, @Nullable final Integer caret, @Nullable final FieldPartial<Partial.QueryAssist> partial) {
    WebResource resource = apply(partial);
    final MultivaluedMap<String, String> queryParams = new MultivaluedMapImpl();
    // Each parameter is added only when supplied. For example, query "a" with a null caret sends
    // only query=a.
    if (query != null) {
      queryParams.add("query", String.valueOf(query));
    }
    if (caret != null) {
      queryParams.add("caret", String.valueOf(caret));
    }
    resource = resource.path("queryAssist");
    resource = resource.queryParams(queryParams);
    final QueryAssistJSON json =
      prepare(resource).method("GET", new GenericType<QueryAssistJSON>() {});
    return json;
  }

  @NotNull
  public static Filter filter() {
    // Filter's constructor is private, so this factory is how outside code gets a Filter to pass
    // to getUserDetailPage.
    return new Filter();
  }

  @XmlRootElement(name = "page")
  @XmlAccessorType(XmlAccessType.FIELD)
  @XmlSeeAlso(value = BasePage.class)
  public static class Page extends BasePage<DetailsJSON> {

    /**
     * The element name must match the server's list key. Otherwise the field stays null and the
     * page reads as empty.
     */
    @XmlElement(name = "userdetails")
    private List<DetailsJSON> userdetails;

    @NotNull
    public List<DetailsJSON> getUserdetails() {
      return getItems();
    }

    @NotNull
    @Override
    public List<DetailsJSON> getItems() {
      // A missing userdetails element yields a fresh empty list instead of null. Changes to that
      // list are not kept in the page.
      return this.userdetails != null ? this.userdetails : new ArrayList<DetailsJSON>(0);
    }

  }

  public static class Filter extends BaseFilter<Filter> {

    private Filter() {
      super();
    }

  }

}
