/*
 * Wraps the hub's "projects" REST endpoint in typed Jersey calls: listing, creating, reading,
 * updating and deleting projects, query completion, the "global" project, and a nested client for
 * each project's resources. Every request is built the same way: start from the base resource
 * (optionally narrowed by a field partial and filter via apply), append path segments, run it
 * through prepare, then issue the HTTP verb. Responses unmarshal into ProjectJSON, ResourceJSON or
 * the nested Page containers. The TokenHolder passed at construction goes to BaseClient, and the
 * nested ResourceClient is handed the inherited container field.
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
import jetbrains.jetpass.rest.dto.ProjectJSON;
import jetbrains.jetpass.rest.dto.QueryAssistJSON;
import jetbrains.jetpass.rest.dto.ResourceJSON;
import jetbrains.mps.webr.rpc.rest.json.common.runtime.BasePage;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProjectClient extends BaseClient {

  public ProjectClient(@NotNull WebResource rootResource) {
    this(rootResource, null);
  }

  public ProjectClient(@NotNull WebResource rootResource, TokenHolder holder) {
    super(rootResource.path("projects"), holder);
  }

  /**
   * Both filter and fields may be null. The whole result arrives as one Page, so the page's items
   * come from its "projects" element.
   */
  @NotNull
  public Page getProjectPage(@Nullable BaseFilter filter, @Nullable FieldPartial<Partial.Project> fields) {
    //noinspection ConstantConditions
    return prepare(apply(fields, filter)).get(Page.class);
  }

  @NotNull
  public ProjectJSON createProject(@NotNull ProjectJSON project, @Nullable FieldPartial<Partial.Project> fields) {
    //noinspection ConstantConditions
    return prepare(apply(fields)).post(ProjectJSON.class, project);
  }

  @Nullable
  public ProjectJSON getProject(@NotNull String id, @Nullable FieldPartial<Partial.Project> fields) {
    return get(null, id, fields);
  }

  /**
   * Builds the URL as base/[name/]value. For example, getProject passes a null name, so id "abc"
   * becomes projects/abc.
   */
  private ProjectJSON get(String name, String value, @Nullable FieldPartial<Partial.Project> fields) {
    WebResource resource = apply(fields);
    if (name != null) {
      resource = resource.path(name);
    }
    resource = resource.path(value);
    try {
      return prepare(resource).get(ProjectJSON.class);
    } catch (UniformInterfaceException e) {
      // Only a 404 maps to null, which is how getProject reports a missing project. Any other
      // error status is rethrown unchanged.
      if (e.getResponse().getStatus() == ClientResponse.Status.NOT_FOUND.getStatusCode()) {
        return null;
      }
      throw e;
    }
  }

  /**
   * Sends DELETE to projects/{key}. Jersey throws UniformInterfaceException on an error status.
   */
  public void deleteProject(@NotNull String key) {
    prepare(path(key)).delete();
  }

  /**
   * The update is a POST of the whole ProjectJSON to projects/{key}, not a PUT, and it ignores the
   * response body.
   */
  public void updateProject(@NotNull String key, @NotNull ProjectJSON project) {
    prepare(path(key)).post(project);
  }

  /**
   * Null arguments are left out of the query string. For example, query "a" with a null caret
   * yields projects/queryAssist?query=a.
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

  /**
   * The queryParams map stays empty, so the request is a bare GET on projects/global with only the
   * field partial applied.
   */
  @NotNull
  public ProjectJSON global(@Nullable FieldPartial<Partial.Project> fields) {
    WebResource resource = apply(fields);
    MultivaluedMap<String, String> queryParams = new MultivaluedMapImpl();
    //noinspection ConstantConditions
    return prepare(resource.path("global").queryParams(queryParams)).method("GET", new GenericType<ProjectJSON>() {});
  }

  // resources
  @NotNull
  public ResourceClient getResourcesClient(@NotNull String projectKey) {
    // Scopes the child client under projects/{projectKey}, so its calls target
    // projects/{projectKey}/resources.
    return new ResourceClient(path(projectKey), container);
  }


  // containers
  @XmlRootElement(name = "page")
  @XmlAccessorType(XmlAccessType.FIELD)
  @XmlSeeAlso(BasePage.class)
  public static class Page extends BasePage<ProjectJSON> {
    /**
     * The element name must match the server's JSON key, or the list stays null and the page reads
     * as empty.
     */
    @XmlElement(name = "projects")
    private List<ProjectJSON> projects;

    @NotNull
    public List<ProjectJSON> getProjects() {
      //noinspection ConstantConditions
      return getItems();
    }

    @Override
    @NotNull
    public List<ProjectJSON> getItems() {
      // A missing element returns a fresh empty list each time, so anything added to it is lost.
      return projects != null ? projects : new ArrayList<>(0);
    }
  }

  // filters
  @NotNull
  public static Filter filter() {
    return new Filter();
  }

  public static class Filter extends BaseFilter<Filter> {
    /**
     * Private, so instances come only from filter().
     */
    private Filter() {
      super();
    }

    /**
     * Returns this so conditions can be chained, as in filter().archived(false).
     */
    public Filter archived(Boolean isArchived) {
      add("archived", isArchived);
      return this;
    }
  }

  // clients
  public static class ResourceClient extends BaseClient {
    /**
     * Reachable only through getResourcesClient, which supplies the project-scoped path.
     */
    private ResourceClient(WebResource resource, TokenHolder holder) {
      super(resource.path("resources"), holder);
    }

    /**
     * Page and Filter here are the nested ResourceClient types, which shadow the outer ones of the
     * same names.
     */
    @NotNull
    public Page getResourcePage(@Nullable Filter filter, @Nullable FieldPartial<Partial.Resource> fields) {
      //noinspection ConstantConditions
      return prepare(apply(fields, filter)).get(Page.class);
    }

    @NotNull
    public ResourceJSON addResource(@NotNull ResourceJSON resource, @Nullable FieldPartial<Partial.Resource> fields) {
      //noinspection ConstantConditions
      return prepare(apply(fields)).post(ResourceJSON.class, resource);
    }

    /**
     * Unlike getProject, a 404 is not caught here: it surfaces as UniformInterfaceException.
     */
    @NotNull
    public ResourceJSON getResource(@NotNull String resourceId, @Nullable FieldPartial<Partial.Resource> fields) {
      //noinspection ConstantConditions
      return prepare(apply(fields).path(resourceId)).get(ResourceJSON.class);
    }

    public void removeResource(@NotNull String resourceId) {
      prepare(this.path(resourceId)).delete();
    }

    // containers
    @XmlRootElement(name = "page")
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlSeeAlso(BasePage.class)
    public static class Page extends BasePage<ResourceJSON> {
      @XmlElement(name = "resources")
      private List<ResourceJSON> resources;

      @NotNull
      public List<ResourceJSON> getResources() {
        //noinspection ConstantConditions
        return getItems();
      }

      @Override
      @NotNull
      public List<ResourceJSON> getItems() {
        // As with the project page, a missing "resources" element yields a new empty list.
        return resources != null ? resources : new ArrayList<>(0);
      }
    }

    // filters
    public static class Filter extends BaseFilter<Filter> {
      private Filter() {
        super();
      }
    }
  }
}
