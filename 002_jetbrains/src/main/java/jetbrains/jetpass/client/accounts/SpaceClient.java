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
import jetbrains.jetpass.rest.dto.SpaceJSON;
import jetbrains.mps.webr.rpc.rest.json.common.runtime.BasePage;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Client for the "spaces" resource. The constructor appends "spaces" to the given root, and the
 * ResourceClient it creates nests one level deeper.
 */
public class SpaceClient extends BaseClient {

  /**
   * Creates a client without a token holder
   *
   * @param rootResource WebResource to apply
   */
  public SpaceClient(@NotNull WebResource rootResource) {
    this(rootResource, null);
  }

  /**
   * Creates a client
   *
   * @param rootResource WebResource to apply
   * @param container    TokenHolder instance to acquire Access Token
   */
  public SpaceClient(@NotNull WebResource rootResource, TokenHolder container) {
    super(rootResource.path("spaces"), container);
  }

  /**
   * Gets single page for spaces collection
   *
   * @param filter  filter spaces to apply
   * @param partial partial spaces to apply
   * @return JSON representation of spaces collection
   * @see BaseFilter
   * @see FieldPartial
   */
  @NotNull
  public SpaceClient.Page getSpacePage(@Nullable BaseFilter filter, @Nullable FieldPartial<Partial.Space> partial) {
    return prepare(apply(partial, filter)).get(SpaceClient.Page.class);
  }

  /**
   * Creates a new space
   *
   * @param entity  space to create
   * @param partial partial space to apply
   * @return JSON representation of created space
   * @see FieldPartial
   * @see SpaceJSON
   */
  @NotNull
  public SpaceJSON createSpace(@NotNull SpaceJSON entity, @Nullable FieldPartial<Partial.Space> partial) {
    // POST to the spaces collection. The partial limits which fields of the created space are
    // returned.
    return prepare(apply(partial)).post(SpaceJSON.class, entity);
  }

  /**
   * Finds space by ID
   *
   * @param spaceId id identifier of space
   * @param partial partial spaces to apply
   * @return JSON representation of returned space or null if such space does not exist
   * @see FieldPartial
   * @see SpaceJSON
   */
  @Nullable
  public SpaceJSON getSpace(@NotNull String spaceId, @Nullable FieldPartial<Partial.Space> partial) {
    return get(null, spaceId, partial);
  }

  /**
   * Finds space by name
   *
   * @param name    name identifier of space
   * @param partial partial spaces to apply
   * @return JSON representation of returned space or null if such space does not exist
   * @see FieldPartial
   * @see SpaceJSON
   */
  @Nullable
  public SpaceJSON getSpaceByName(@NotNull String name, @Nullable FieldPartial<Partial.Space> partial) {
    // Lookup by name uses the path spaces/byname/{name}. For example, name "dev" requests
    // spaces/byname/dev.
    return get("byname", name, partial);
  }

  /**
   * Shared by ID and name lookups. A 404 becomes null and any other HTTP error is rethrown. Keep
   * the byproperty segment before the key, or byname lookups would hit the ID path.
   */
  private SpaceJSON get(String byproperty, String key, @Nullable FieldPartial<Partial.Space> partial) {
    WebResource resource = apply(partial);

    if (byproperty != null) {
      resource = resource.path(byproperty);
    }

    resource = resource.path(key);

    try {
      return prepare(resource).get(SpaceJSON.class);
    } catch (UniformInterfaceException e) {
      if (e.getResponse().getStatus() == ClientResponse.Status.NOT_FOUND.getStatusCode()) {
        return null;
      }

      throw e;
    }
  }

  /**
   * Deletes space by ID
   *
   * @param spaceId id of space
   */
  public void deleteSpace(@NotNull String spaceId) {
    // Unlike getSpace, there is no not-found handling here. Any error status from the delete
    // reaches the caller.
    prepare(path(spaceId)).delete();
  }

  /**
   * Updates space properties
   *
   * @param spaceId id identifier of space
   * @param entity  properties to update
   */
  public void updateSpace(@NotNull String spaceId, @NotNull SpaceJSON entity) {
    // Updates use POST to spaces/{id}, the same method as create but on the item path.
    prepare(path(spaceId)).post(entity);
  }

  /**
   * Gets query assist for spaces
   *
   * @param query   query string
   * @param caret   caret offset
   * @param partial partial query assist to apply
   * @return JSON representation of query Assist
   * @see FieldPartial
   */
  @NotNull
  public QueryAssistJSON queryAssist(@Nullable String query, @Nullable Integer caret, @Nullable FieldPartial<Partial.QueryAssist> partial) {
    WebResource resource = apply(partial);

    MultivaluedMap<String, String> queryParams = (MultivaluedMap<String, String>) new MultivaluedMapImpl();
    // Null query or caret omits that parameter, letting the server use its defaults.
    if (query != null) {
      queryParams.add("query", String.valueOf(query));
    }
    if (caret != null) {
      queryParams.add("caret", String.valueOf(caret));
    }

    WebResource r = resource;

    QueryAssistJSON queryAssist = prepare(r.path("queryAssist").queryParams(queryParams)).method("GET", new GenericType<QueryAssistJSON>() {
    });
    return queryAssist;
  }

  /**
   * Gets the global space
   *
   * @param partial partial space to apply
   * @return JSON representation of returned space
   * @see FieldPartial
   * @see SpaceJSON
   */
  @NotNull
  public SpaceJSON global(@Nullable FieldPartial<Partial.Space> partial) {
    WebResource resource = apply(partial);

    MultivaluedMap<String, String> queryParams = (MultivaluedMap<String, String>) new MultivaluedMapImpl();

    WebResource r = resource;

    // Fixed path spaces/global, which needs no ID lookup. No extra query parameters are added.
    SpaceJSON space = prepare(r.path("global").queryParams(queryParams)).method("GET", new GenericType<SpaceJSON>() {
    });
    return space;
  }

  /**
   * Gets sub-client for the resources of a space
   *
   * @param spaceId id of space
   * @return sub-client for resources
   * @see ResourceClient
   */
  @NotNull
  public ResourceClient getResourcesClient(@NotNull String spaceId) {
    // The sub-client targets spaces/{spaceId}/resources and reuses this client's token holder.
    return new ResourceClient(path(spaceId), container);
  }

  /**
   * Resource type for spaces collection
   */
  @XmlRootElement(name = "page")
  @XmlAccessorType(XmlAccessType.FIELD)
  @XmlSeeAlso(BasePage.class)
  public static class Page extends BasePage<SpaceJSON> {

    @XmlElement(name = "spaces")
    private List<SpaceJSON> spaces;

    /**
     * List of spaces
     *
     * @see SpaceJSON
     */
    @NotNull
    public List<SpaceJSON> getSpaces() {
      return getItems();
    }

    @Override
    @NotNull
    public List<SpaceJSON> getItems() {
      // Never returns null. With no "spaces" element, a fresh empty list is returned each call, so
      // changes to it are not kept.
      return (spaces != null) ? spaces : new ArrayList<SpaceJSON>(0);
    }
  }

  /**
   * Filter for Space resource collection
   */
  public static class Filter extends BaseFilter<Filter> {

    private Filter() {
    }

    /**
     * Adds an "archived" condition and returns this filter so calls can be chained.
     */
    public SpaceClient.Filter archived(Boolean archived) {
      add("archived", archived);
      return this;
    }
  }

  @NotNull
  public static SpaceClient.Filter filter() {
    return new SpaceClient.Filter();
  }

  /**
   * Sub-client for resources linked to space
   *
   * @see SpaceClient
   */
  public static class ResourceClient extends BaseClient {

    /**
     * Private. Obtain instances through SpaceClient.getResourcesClient, which supplies the space's
     * item path.
     */
    private ResourceClient(WebResource idResource, TokenHolder container) {
      super(idResource.path("resources"), container);
    }

    /**
     * Gets single page for space resources collection
     *
     * @param filter  filter properties to apply
     * @param partial partial properties to apply
     * @return JSON representing resources collection
     * @see Filter
     * @see FieldPartial
     */
    @NotNull
    public SpaceClient.ResourceClient.Page getResourcePage(@Nullable SpaceClient.ResourceClient.Filter filter, @Nullable FieldPartial<Partial.Resource> partial) {
      return prepare(apply(partial, filter)).get(SpaceClient.ResourceClient.Page.class);
    }

    /**
     * Adds a resource to the space
     *
     * @param entity  resource to add
     * @param partial partial resource to apply
     * @return JSON representation of added resource
     * @see FieldPartial
     * @see ResourceJSON
     */
    @NotNull
    public ResourceJSON addResource(@NotNull ResourceJSON entity, @Nullable FieldPartial<Partial.Resource> partial) {
      return prepare(apply(partial)).post(ResourceJSON.class, entity);
    }

    /**
     * Finds resource by ID
     *
     * @param id      id identifier of resource
     * @param partial partial resource to apply
     * @return JSON representation of found resource
     * @see FieldPartial
     * @see ResourceJSON
     */
    @NotNull
    public ResourceJSON getResource(@NotNull String id, @Nullable FieldPartial<Partial.Resource> partial) {
      // Not-found is not mapped to null here, despite the @NotNull contract. A missing resource
      // surfaces as the Jersey exception for the error status.
      return prepare(apply(partial).path(id)).get(ResourceJSON.class);
    }

    /**
     * Removes resource by ID
     *
     * @param id id of resource
     */
    public void removeResource(@NotNull String id) {
      // Removes only the link at resources/{id} under this space.
      prepare(path(id)).delete();
    }

    /**
     * Resource type for Resources collection
     */
    @XmlRootElement(name = "page")
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlSeeAlso(BasePage.class)
    public static class Page extends BasePage<ResourceJSON> {

      @XmlElement(name = "resources")
      private List<ResourceJSON> resources;

      /**
       * List of resources
       *
       * @see ResourceJSON
       */
      @NotNull
      public List<ResourceJSON> getResources() {
        return getItems();
      }

      @Override
      @NotNull
      public List<ResourceJSON> getItems() {
        // Same rule as the other pages: a missing "resources" element gives a new empty list,
        // never null.
        return (resources != null) ? resources : new ArrayList<ResourceJSON>(0);
      }
    }

    /**
     * Filter for Resource collection
     */
    public static class Filter extends BaseFilter<Filter> {

      /**
       * Private, so only code inside SpaceClient can create this filter.
       */
      private Filter() {
      }
    }
  }
}
