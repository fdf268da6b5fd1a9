/*
 * Serves the current user's saved searches over REST at /user/search: listing them, reading one,
 * creating one, updating one and deleting one. Every handler first checks that a user is logged
 * in, and the ones that change data also check a watch-folder permission. All lookups go through
 * getQueries, which limits them to the non-hidden saved queries of the current user's search
 * request. assertNotExists uses that same set to keep names unique on create and on rename.
 * Results and locations come back through ResponseUtil, with URLs of the form /user/search/{name}.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.sun.jersey.spi.container.ResourceFilters;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.smartadmin.rest.ResponseUtil;
import jetbrains.charisma.smartui.persistent.SearchRequestImpl;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.runtime.TransactionalResourceFilter;
import jetbrains.mps.webr.rpc.rest.runtime.BadRequestException;
import jetbrains.mps.webr.rpc.rest.runtime.RESTAlreadyExistsException;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.mps.webr.rpc.rest.runtime.Transformer;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.url.UrlUtil;

@Path("/user/search")
@Produces({MediaType.APPLICATION_XML + ";charset=UTF-8", MediaType.APPLICATION_JSON + ";charset=UTF-8"})
@ResourceFilters(value = {TransactionalResourceFilter.class})
public class UserSearchResource implements Resource {
  public UserSearchResource() {
  }

  @GET
  public List<SavedSearch> get() {
    IsLoggedInSecurityConstraint.check();
    // Builds a new list from the current user's visible saved queries, ordered by the name
    // property, and wraps each entity in a SavedSearch; if there are no saved queries the list is
    // empty.
    return ListSequence.fromListWithValues(new ArrayList<SavedSearch>(), Sequence.fromIterable((Iterable<Entity>) QueryOperations.query(getQueries(), "SavedQuery", new SortByProperty(null, "name", true))).<SavedSearch>select(new ISelector<Entity, SavedSearch>() {
      public SavedSearch select(Entity search) {
        return new SavedSearch(search);
      }
    }));
  }

  @GET
  @Path("/{savedQuery}")
  public SavedSearch get_SavedQuery(@Transformer("searchName") @PathParam("savedQuery") Entity savedQuery) {
    IsLoggedInSecurityConstraint.check();
    return new SavedSearch(savedQuery);
  }

  @PUT
  @Path("/{savedQuery}")
  public Response put_SavedQuery(@PathParam("savedQuery") String savedQuery, @QueryParam("projectShortName") String projectShortName, @QueryParam("visibleForGroup") String visibleForGroup, @QueryParam("updatableByGroup") String updatableByGroup, @QueryParam("q") String q) {
    IsLoggedInSecurityConstraint.check();
    // The permission check runs before the duplicate-name check, so a caller without
    // CREATE_WATCH_FOLDER gets the permission failure even when the name already exists.
    HasPermissionSecurityConstraint.check(Permission.CREATE_WATCH_FOLDER, null);
    assertNotExists(savedQuery);
    // Unlike the update handler, creating a saved search requires q.
    ResponseUtil.isRequired("q", q, "Search request is empty.");
    Entity request = SearchRequestImpl.getSearchRequest(CurrentUserResidence.getResident());
    Entity project = RestFindUtil.getProject("projectShortName", projectShortName);
    // When the project lookup returns an entity, the stored query gets a project prefix:
    // projectShortName "ABC" with q "state: Open" is saved as "project: ABC state: Open".
    // Otherwise q is saved unchanged.
    Entity savedSearch = ((SearchRequestImpl) DnqUtils.getPersistentClassInstance(request, "SearchRequest")).save(savedQuery, (EntityOperations.equals(project, null) ? "" : "project: " + projectShortName + " ") + q, request);
    ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(savedSearch, "WatchFolder")).setShareGroup(RestFindUtil.getGroup("visibleForGroup", visibleForGroup), savedSearch);
    ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(savedSearch, "WatchFolder")).setUpdateShareGroup(RestFindUtil.getGroup("updatableByGroup", updatableByGroup), savedSearch);
    // The Location URL is built from the name given in the path.
    return ResponseUtil.created(getUrl(savedQuery));
  }

  @POST
  @Path("/{savedQuery}")
  public Response post_SavedQuery(@Transformer("searchName") @PathParam("savedQuery") Entity savedQuery, @QueryParam("newName") String newName, @QueryParam("visibleForGroup") String visibleForGroup, @QueryParam("updatableByGroup") String updatableByGroup, @QueryParam("q") String q) {
    IsLoggedInSecurityConstraint.check();
    HasPermissionSecurityConstraint.check(Permission.UPDATE_WATCH_FOLDER, null);
    // Only an explicitly empty q is rejected. An absent q (null) is allowed and leaves the query
    // as it is; a sent q replaces it.
    if (q != null && (q == null || q.length() == 0)) {
      throw new BadRequestException("Search request is empty.");
    }
    if (q != null) {
      PrimitiveAssociationSemantics.set(savedQuery, "query", q, String.class);
    }
    // The name is read before any rename so that the response can report both the old and the new
    // name; getNullName() is the fallback when no name is stored.
    String oldName = (String) PrimitiveAssociationSemantics.get(savedQuery, "name", String.class, IssueFolderImpl.getNullName());
    // A rename happens only for a non-empty newName that differs from the current name. Resending
    // the current name skips assertNotExists, which would otherwise find this very query and fail.
    if (newName != null && newName.length() > 0 && jetbrains.charisma.rest.UserSearchResource.isNotEqual(newName, oldName)) {
      assertNotExists(newName);
      PrimitiveAssociationSemantics.set(savedQuery, "name", newName, String.class);
    }
    // A group parameter that is null leaves sharing as it is, whereas PUT always sets both share
    // groups.
    if (visibleForGroup != null) {
      ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(savedQuery, "WatchFolder")).setShareGroup(RestFindUtil.getGroup("visibleForGroup", visibleForGroup), savedQuery);
    }
    if (updatableByGroup != null) {
      ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(savedQuery, "WatchFolder")).setUpdateShareGroup(RestFindUtil.getGroup("updatableByGroup", updatableByGroup), savedQuery);
    }
    // The name is read again so that the URL points at the search under its new name.
    return ResponseUtil.updated(getUrl((String) PrimitiveAssociationSemantics.get(savedQuery, "name", String.class, IssueFolderImpl.getNullName())), oldName, newName);
  }

  @DELETE
  @Path("/{savedQuery}")
  public Response delete_SavedQuery(@Transformer("searchName") @PathParam("savedQuery") Entity savedQuery) {
    IsLoggedInSecurityConstraint.check();
    HasPermissionSecurityConstraint.check(Permission.DELETE_WATCH_FOLDER, null);
    return ResponseUtil.deleted(savedQuery);
  }

  private Iterable<Entity> getQueries() {
    // Takes the savedQueries association of the current user's search request and keeps only
    // entries whose hidden property is not true.
    return QueryOperations.query(AssociationSemantics.getToMany(SearchRequestImpl.getSearchRequest(CurrentUserResidence.getResident()), "savedQueries"), "SavedQuery", new UnaryNot(new PropertyEqual("hidden", true)));
  }

  private void assertNotExists(String name) {
    // Only visible saved queries are checked, so a hidden query with the same name does not block
    // the create or the rename.
    if (!(QueryOperations.isEmpty(QueryOperations.query(getQueries(), "SavedQuery", new PropertyEqual("name", name))))) {
      throw new RESTAlreadyExistsException("Search request", name);
    }
  }

  private UrlUtil.Url getUrl(String name) {
    // For the name "bugs" this gives the REST path user/search/bugs with no query parameters.
    return UrlUtil.getRestPathUri(new String[]{"user", "search"}).addPathElements(new String[]{name}).addQueryParameters(new QueryParameter[0]);
  }

  private static boolean isNotEqual(Object a, Object b) {
    // Null-safe inequality: two nulls count as equal, null against a value counts as unequal, and
    // in every other case equals decides.
    return (a != null ? !a.equals(b) : a != b);
  }
}
