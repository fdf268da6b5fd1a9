/*
 * Provides read-only client access to space roles through the Jersey REST resource at the
 * spaceroles path beneath the given root. The three lookups are a filtered page, a single role by
 * id, and query-assist suggestions. Each one builds a WebResource with the inherited apply and
 * prepare helpers and issues a GET. The response is unmarshalled into the nested Page, a
 * SpaceRoleJSON or a QueryAssistJSON.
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
import jetbrains.jetpass.rest.dto.SpaceRoleJSON;
import jetbrains.mps.webr.rpc.rest.json.common.runtime.BasePage;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SpaceRoleClient extends BaseClient {

  public SpaceRoleClient(@NotNull final WebResource rootResource) {
    // Passes null as the TokenHolder, so this instance is built without a token container.
    this(rootResource, null);
  }

  public SpaceRoleClient(@NotNull final WebResource rootResource, final TokenHolder container) {
    super(rootResource.path("spaceroles"), container);
  }

  @NotNull
  public Page getSpaceRolePage(@Nullable final BaseFilter filter, @Nullable final FieldPartial<Partial.SpaceRole> partial) {
    // Both filter and partial may be null. They go to apply together, and the response body is
    // read into the nested Page type.
    return prepare(apply(partial, filter)).get(Page.class);
  }

  @Nullable
  public SpaceRoleJSON getSpaceRole(@NotNull final String spaceRoleId, @Nullable final FieldPartial<Partial.SpaceRole> partial) {
    return get(null, spaceRoleId, partial);
  }

  /**
   * When byproperty is non-null it becomes a path segment ahead of key, giving e.g. .../name/r1
   * instead of .../r1. The only caller here passes null.
   */
  private SpaceRoleJSON get(String byproperty, String key, @Nullable final FieldPartial<Partial.SpaceRole> partial) {
    WebResource resource = apply(partial);
    if (byproperty != null) {
      resource = resource.path(byproperty);
    }
    resource = resource.path(key);
    try {
      return prepare(resource).get(SpaceRoleJSON.class);
    } catch (UniformInterfaceException ex) {
      // a missing entity is reported as null, other errors are rethrown
      if (ex.getResponse().getStatus() == ClientResponse.Status.NOT_FOUND.getStatusCode()) {
        return null;
      }
      throw ex;
    }
  }

  @NotNull
  public QueryAssistJSON queryAssist(@Nullable final String query, @Nullable final Integer caret, @Nullable final FieldPartial<Partial.QueryAssist> partial) {
    WebResource resource = apply(partial);
    final MultivaluedMap<String, String> queryParams = new MultivaluedMapImpl();
    if (query != null) {
      // Each parameter is added only when supplied, so a null query or caret is omitted from the
      // URL rather than sent empty.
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
    // Filter's constructor is private, so code outside Filter can get instances only through this
    // factory.
    return new Filter();
  }

  @XmlRootElement(name = "page")
  @XmlAccessorType(XmlAccessType.FIELD)
  @XmlSeeAlso(value = BasePage.class)
  public static class Page extends BasePage<SpaceRoleJSON> {

    /**
     * The element name must match the key the server uses for the list. Otherwise the field is
     * never filled and stays null.
     */
    @XmlElement(name = "spaceroles")
    private List<SpaceRoleJSON> spaceroles;

    @NotNull
    public List<SpaceRoleJSON> getSpaceroles() {
      return getItems();
    }

    @NotNull
    @Override
    public List<SpaceRoleJSON> getItems() {
      // A page without a spaceroles element yields a fresh empty list, so callers never see null.
      // Changes to that list are not kept in the page.
      return this.spaceroles != null ? this.spaceroles : new ArrayList<SpaceRoleJSON>(0);
    }

  }

  public static class Filter extends BaseFilter<Filter> {

    private Filter() {
      super();
    }

  }

}
