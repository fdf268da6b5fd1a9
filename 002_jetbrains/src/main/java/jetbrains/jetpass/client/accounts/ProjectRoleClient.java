/*
 * Typed Jersey client for the "projectroles" endpoint: pages of project roles, lookup of a single
 * role by id, and query completion. Each call builds the URL from the base resource, narrows it
 * with apply, runs it through prepare, and then issues a GET. The nested Page holds the
 * unmarshalled "projectroles" list, and filter() is the only way to obtain a Filter.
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
import jetbrains.mps.webr.rpc.rest.json.common.runtime.BasePage;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProjectRoleClient extends BaseClient {
  public ProjectRoleClient(@NotNull WebResource rootResource) {
    this(rootResource, null);
  }

  /**
   * A null container is allowed, since the one-argument constructor passes one. It is forwarded to
   * BaseClient unchanged.
   */
  public ProjectRoleClient(@NotNull WebResource rootResource, TokenHolder container) {
    super(rootResource.path("projectroles"), container);
  }

  /**
   * Accepts any BaseFilter, not only this class's Filter. Filter and fields may both be null.
   */
  @NotNull
  public Page getProjectRolePage(@Nullable BaseFilter filter, @Nullable FieldPartial<Partial.ProjectRole> fields) {
    //noinspection ConstantConditions
    return prepare(apply(fields, filter)).get(Page.class);
  }

  @Nullable
  public ProjectRoleJSON getProjectRole(@NotNull String id, @Nullable FieldPartial<Partial.ProjectRole> fields) {
    return get(null, id, fields);
  }

  /**
   * With a null name the URL is projectroles/{value}. A 404 becomes null and any other error
   * status is rethrown.
   */
  private ProjectRoleJSON get(String name, String value, @Nullable FieldPartial<Partial.ProjectRole> fields) {
    WebResource resource = apply(fields);
    if (name != null) {
      resource = resource.path(name);
    }
    resource = resource.path(value);
    try {
      return prepare(resource).get(ProjectRoleJSON.class);
    } catch (UniformInterfaceException e) {
      if (e.getResponse().getStatus() == ClientResponse.Status.NOT_FOUND.getStatusCode()) {
        return null;
      }
      throw e;
    }
  }

  /**
   * Null query or caret is omitted. For example, caret 5 with no query gives
   * projectroles/queryAssist?caret=5.
   */
  @NotNull
  public QueryAssistJSON queryAssist(@Nullable String query, @Nullable Integer caret, @Nullable FieldPartial<Partial.QueryAssist> fields) {
    WebResource resource = apply(fields);
    MultivaluedMap<String, String> queryParams = new MultivaluedMapImpl();
    if (query != null) queryParams.add("query", String.valueOf(query));
    if (caret != null) queryParams.add("caret", String.valueOf(caret));
    //noinspection ConstantConditions
    return prepare(resource.path("queryAssist").queryParams(queryParams)).method("GET", new GenericType<QueryAssistJSON>() {});
  }

  // containers
  @XmlRootElement(name = "page")
  @XmlAccessorType(XmlAccessType.FIELD)
  @XmlSeeAlso(BasePage.class)
  public static class Page extends BasePage<ProjectRoleJSON> {
    /**
     * Must match the server's "projectroles" key, or getItems reports an empty page.
     */
    @XmlElement(name = "projectroles")
    private List<ProjectRoleJSON> projectroles;

    @NotNull
    public List<ProjectRoleJSON> getProjectroles() {
      //noinspection ConstantConditions
      return getItems();
    }

    @Override
    @NotNull
    public List<ProjectRoleJSON> getItems() {
      // Never returns null. A missing list yields a new empty list each call.
      return projectroles != null ? projectroles : new ArrayList<>(0);
    }
  }

  // filters
  @NotNull
  public static Filter filter() {
    return new Filter();
  }

  /**
   * It has a private constructor and no conditions of its own, so it adds only what BaseFilter
   * provides.
   */
  public static class Filter extends BaseFilter<Filter> {
    private Filter() {
      super();
    }
  }

}
