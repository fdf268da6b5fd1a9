/*
 * Wraps the "resources" REST collection under a root WebResource: each call builds a path from
 * that base, hands it to the inherited prepare, and maps the reply to a ResourceJSON, a Page or a
 * QueryAssistJSON. Lookup by id and lookup by name share one private helper, which turns a 404
 * into null, while create, delete, update and paging let HTTP errors reach the caller. The
 * optional token holder is passed to BaseClient unchanged.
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
import jetbrains.jetpass.rest.dto.QueryAssistJSON;
import jetbrains.jetpass.rest.dto.ResourceJSON;
import jetbrains.mps.webr.rpc.rest.json.common.runtime.BasePage;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ResourceClient extends BaseClient {

  public ResourceClient(@NotNull WebResource rootResource) {
    this(rootResource, null);
  }

  public ResourceClient(@NotNull WebResource rootResource, TokenHolder container) {
    // The "resources" segment is appended once here, so every later path in this client is
    // relative to root/resources.
    super(rootResource.path("resources"), container);
  }

  @NotNull
  public Page getResourcePage(@Nullable BaseFilter filter,
                       @Nullable FieldPartial<Partial.Resource> partial) {
    return prepare(apply(partial, filter)).get(Page.class);
  }

  @NotNull
  public ResourceJSON createResource(@NotNull ResourceJSON entity,
                             @Nullable FieldPartial<Partial.Resource> partial) {
    return prepare(apply(partial)).post(ResourceJSON.class, entity);
  }

  @Nullable
  public ResourceJSON getResource(@NotNull String resourceId,
                                  @Nullable FieldPartial<Partial.Resource> partial) {
    return get(null, resourceId, partial);
  }

  @Nullable
  public ResourceJSON getResourceByName(@NotNull String name,
                                  @Nullable FieldPartial<Partial.Resource> partial) {
    return get("byname", name, partial);
  }

  /**
   * With byproperty null the request goes to resources/{key}, and with "byname" it goes to
   * resources/byname/{key}; both segments are added after apply(partial). Only a 404 becomes null,
   * and any other error status is rethrown, so callers can tell a missing resource from a failed
   * call.
   */
  private ResourceJSON get(String byproperty, String key, @Nullable FieldPartial<Partial.Resource> partial) {
    WebResource r = apply(partial);
    if (byproperty != null) {
      r = r.path(byproperty);
    }
    r = r.path(key);
    try {
      return prepare(r).get(ResourceJSON.class);
    } catch (UniformInterfaceException ex) {
      if (ex.getResponse().getStatus() == ClientResponse.Status.NOT_FOUND.getStatusCode()) {
        return null;
      }
      throw ex;
    }
  }

  public void deleteResource(@NotNull String resourceId) {
    WebResource r = path(resourceId);
    prepare(r).delete();
  }

  public void updateResource(@NotNull String resourceId, @NotNull ResourceJSON entity) {
    // Sends the entity by POST to resources/{id} and discards the reply body; no field partial is
    // involved.
    WebResource r = path(resourceId);
    prepare(r).post(entity);
  }

  @NotNull
  public QueryAssistJSON queryAssist(@Nullable String query, @Nullable Integer caret,
                                     @Nullable FieldPartial<Partial.QueryAssist> partial) {
    WebResource b = apply(partial);
    // An absent argument is left out of the query string rather than sent empty, so query "a" with
    // caret 1 gives queryAssist?query=a&caret=1, and query null with caret 1 gives
    // queryAssist?caret=1.
    MultivaluedMap<String, String> queryParams = new MultivaluedMapImpl();
    if (query != null) {
      queryParams.add("query", String.valueOf(query));
    }
    if (caret != null) {
      queryParams.add("caret", String.valueOf(caret));
    }
    WebResource r = b.path("queryAssist");
    r = r.queryParams(queryParams);
    return prepare(r).method("GET", new GenericType<QueryAssistJSON>(){});
  }

  @NotNull
  public static Filter filter() {
    return new Filter();
  }

  @XmlRootElement(name = "page")
  @XmlAccessorType(value = XmlAccessType.FIELD)
  @XmlSeeAlso(value = {BasePage.class})
  public static class Page extends BasePage<ResourceJSON> {
    // Stays null when the reply has no "resources" element.
    @XmlElement(name = "resources")
    private List<ResourceJSON> resources;

    @NotNull
    public List<ResourceJSON> getResources() {
      return getItems();
    }

    @Override
    @NotNull
    public List<ResourceJSON> getItems() {
      // A null list is replaced by a new empty list, so callers never get null, but adding to that
      // list does not change the page.
      return resources != null ? resources : new ArrayList<ResourceJSON>(0);
    }
  }

  public static class Filter extends BaseFilter<Filter> {

    /**
     * Private, so instances come only from filter().
     */
    private Filter() {
    }
  }

}
