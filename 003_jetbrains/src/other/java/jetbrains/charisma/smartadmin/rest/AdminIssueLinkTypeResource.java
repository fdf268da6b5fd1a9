/*
 * Provides admin-only create, read, update and delete endpoints for issue link types, which are
 * addressed by their name property rather than by id. Every method first checks that the caller is
 * root. It then opens or joins a transient store session, and only the call that opened it aborts
 * it on failure or commits it. Names taken from the path and query are decoded with RestAdminUrls
 * before they are compared or stored. Failures are raised through RestAdminUtil assertions, except
 * for a duplicate name on create, which returns a 409 response directly.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.net.URI;
import java.net.URISyntaxException;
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
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import jetbrains.charisma.persistent.IssueLinkTypeImpl;
import jetbrains.charisma.rest.MustBeRootSecurityConstraint;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.runtime.RestResource;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.SortOperations;
import jetbrains.teamsys.dnq.runtime.queries.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

@Path("/admin/issueLinkType")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
public class AdminIssueLinkTypeResource implements RestResource {
  // Lists every issue link type sorted by name, with each entity wrapped as an IssueLinkType.
  @GET
  @javax.ws.rs.Path("")
  public List<IssueLinkType> get() {
    MustBeRootSecurityConstraint.check();
    // only the call that opened the session commits or aborts it
    boolean ownsSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession session = DnqUtils.beginTransientSession("get_0");
    try {
      // No source iterable is passed to sort, unlike the project build listing, so the sort ranges
      // over the IssueLinkType entity type as a whole.
      return ListSequence.fromListWithValues(new ArrayList<IssueLinkType>(), Sequence.fromIterable(SortOperations.sort("IssueLinkType", "name", null, SortOperations.toComparator(new ISelector<com.jetbrains.teamsys.database.Entity, Comparable>() {
        public Comparable select(com.jetbrains.teamsys.database.Entity it) {
          return (String) PrimitiveAssociationSemantics.get(it, "name", String.class, null);
        }
      }), true)).select(new ISelector<com.jetbrains.teamsys.database.Entity, IssueLinkType>() {
        public IssueLinkType select(com.jetbrains.teamsys.database.Entity it) {
          return new IssueLinkType(it);
        }
      }));
    } catch (Throwable ex) {
      if (ownsSession) {
        TransientStoreUtil.abort(ex, session);
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (ownsSession) {
        TransientStoreUtil.commit(session);
      }
    }
  }

  // Fetches one link type by its decoded name.
  @GET
  @javax.ws.rs.Path("/{name}")
  public IssueLinkType get_Name(@PathParam("name") String name) {
    MustBeRootSecurityConstraint.check();
    boolean ownsSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession session = DnqUtils.beginTransientSession("get_Name_0");
    try {
      // getFirst takes the first match, so if two entities share a name, only one of them is
      // returned.
      com.jetbrains.teamsys.database.Entity issueLinkType = QueryOperations.getFirst(new TreeKeepingEntityIterable(null, "IssueLinkType", new QueryTree.PropertyEqual("name", RestAdminUrls.decode(name))));
      // The not-found message is built from the raw path value, not the decoded one.
      RestAdminUtil.assertNotFound(!(EntityOperations.equals(issueLinkType, null)), Entity.ISSUE_LINK_TYPE.notFound(name));
      return new IssueLinkType(issueLinkType);
    } catch (Throwable ex) {
      if (ownsSession) {
        TransientStoreUtil.abort(ex, session);
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (ownsSession) {
        TransientStoreUtil.commit(session);
      }
    }
  }

  // Creates a link type whose name comes from the path. The checks run in this order: the name
  // must be present, the name must not be taken (409), outwardName must be present, and inwardName
  // must be present only when directed is set. Because directed is a primitive boolean, a missing
  // query parameter means false.
  @PUT
  @javax.ws.rs.Path("/{name}")
  public Response put_Name(@PathParam("name") String name, @QueryParam("outwardName") String outwardName, @QueryParam("inwardName") String inwardName, @QueryParam("directed") boolean directed) {
    MustBeRootSecurityConstraint.check();

    // Decoding happens before the session opens, so it does not depend on any store state.
    final String fName = RestAdminUrls.decode(name);
    final String fOutwardName = RestAdminUrls.decode(outwardName);
    final String fInwardName = RestAdminUrls.decode(inwardName);
    boolean ownsSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession session = DnqUtils.beginTransientSession("put_Name_0");
    Response response;
    try {
      RestAdminUtil.assertBadRequest(StringUtils.isNotEmpty(fName), "issue link type name is required");

      // Scans all link types and compares names in memory with ObjectUtils.equals, which returns
      // false, not an error, on a null name.
      boolean alreadyExists = Sequence.fromIterable(new TreeKeepingEntityIterable(null, "IssueLinkType", new QueryTree.GetAll()))
        .any(new IWhereFilter<com.jetbrains.teamsys.database.Entity>() {
          public boolean accept(com.jetbrains.teamsys.database.Entity it) {
            return ObjectUtils.equals((String) PrimitiveAssociationSemantics.get(it, "name", String.class, null), fName);
          }
        });
      if (alreadyExists) {
        // Returns from inside the try, so the finally block still commits an owned session, even
        // though nothing was written.
        return Response.status(Response.Status.CONFLICT).tag(Entity.ISSUE_LINK_TYPE.alreadyExists(name)).build();
      }

      RestAdminUtil.assertBadRequest(StringUtils.isNotEmpty(fOutwardName), "outwardName is required");
      if (directed) {
        // For example, directed=true with an empty inwardName gives a bad request, while
        // directed=false accepts a missing inwardName.
        RestAdminUtil.assertBadRequest(StringUtils.isNotEmpty(fInwardName), "inwardName is required");
      }

      // Creates the entity within the current session; it becomes durable when the owning call
      // commits.
      IssueLinkTypeImpl.constructor(fName, fOutwardName, fInwardName, directed, null);
      try {
        // The 201 Location is built from the decoded name, and a malformed URI is surfaced as a
        // WebApplicationException.
        response = Response.created(new URI(RestAdminUrls.getIssueLinkType(fName))).build();
      } catch (URISyntaxException e) {
        throw new WebApplicationException(e);
      }
    } catch (Throwable ex) {
      if (ownsSession) {
        TransientStoreUtil.abort(ex, session);
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (ownsSession) {
        TransientStoreUtil.commit(session);
      }
    }
    // Returned after the finally block, so an owned session is committed before the response goes
    // out.
    return response;
  }

  // Partly updates an existing link type: only the fields that are given change. Empty strings
  // count as not given, and directed is a Boolean so that leaving it out leaves the stored flag
  // unchanged.
  @POST
  @javax.ws.rs.Path("/{name}")
  public Response post_Name(@PathParam("name") String name, @QueryParam("newName") String newName, @QueryParam("outwardName") String outwardName, @QueryParam("inwardName") String inwardName, @QueryParam("directed") Boolean directedValue) {
    MustBeRootSecurityConstraint.check();

    final String fName = RestAdminUrls.decode(name);
    final String fNewName = RestAdminUrls.decode(newName);
    final String fOutwardName = RestAdminUrls.decode(outwardName);
    final String fInwardName = RestAdminUrls.decode(inwardName);
    boolean ownsSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession session = DnqUtils.beginTransientSession("post_Name_0");
    try {
      final com.jetbrains.teamsys.database.Entity issueLinkType = QueryOperations.getFirst(new TreeKeepingEntityIterable(null, "IssueLinkType", new QueryTree.PropertyEqual("name", fName)));
      // Raises not-found before any property is set, so a missing name never causes a partial
      // write.
      RestAdminUtil.assertNotFound(!(EntityOperations.equals(issueLinkType, null)), Entity.ISSUE_LINK_TYPE.notFound(fName));

      if (directedValue != null) {
        PrimitiveAssociationSemantics.set(issueLinkType, "directed", directedValue, Boolean.class);
      }

      if (StringUtils.isNotEmpty(fOutwardName)) {
        PrimitiveAssociationSemantics.set(issueLinkType, "outwardName", fOutwardName, String.class);
      }

      if (StringUtils.isNotEmpty(fInwardName)) {
        PrimitiveAssociationSemantics.set(issueLinkType, "inwardName", fInwardName, String.class);
      }

      // Renames only when newName is non-empty and differs from the stored name. For example, for
      // "relates" with newName "relates" the code takes the 200 branch, while newName "depends"
      // sets the name and answers 301.
      if (StringUtils.isNotEmpty(fNewName) && !(ObjectUtils.equals(fNewName, (String) PrimitiveAssociationSemantics.get(issueLinkType, "name", String.class, null)))) {
        PrimitiveAssociationSemantics.set(issueLinkType, "name", fNewName, String.class);
        try {
          // The Location is built from the name read back from the entity after the set, which is
          // the new name.
          return Response.status(Response.Status.MOVED_PERMANENTLY).location(new URI(RestAdminUrls.getIssueLinkType((String) PrimitiveAssociationSemantics.get(issueLinkType, "name", String.class, null)))).build();
        } catch (URISyntaxException e) {
          throw new WebApplicationException(e);
        }
      } else {
        return Response.ok().build();
      }
    } catch (Throwable ex) {
      if (ownsSession) {
        TransientStoreUtil.abort(ex, session);
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (ownsSession) {
        TransientStoreUtil.commit(session);
      }
    }
  }

  // Deletes the link type named in the path and returns a plain confirmation string built from the
  // raw path value.
  @DELETE
  @javax.ws.rs.Path("/{name}")
  public String delete_Name(@PathParam("name") String name) {
    MustBeRootSecurityConstraint.check();

    final String fName = RestAdminUrls.decode(name);
    boolean ownsSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession session = DnqUtils.beginTransientSession("delete_Name_0");
    try {
      final com.jetbrains.teamsys.database.Entity issueLinkType = QueryOperations.getFirst(new TreeKeepingEntityIterable(null, "IssueLinkType", new QueryTree.PropertyEqual("name", fName)));
      // Checks existence first, so remove is never called with null.
      RestAdminUtil.assertNotFound(!(EntityOperations.equals(issueLinkType, null)), Entity.ISSUE_LINK_TYPE.notFound(name));

      EntityOperations.remove(issueLinkType);
      return Entity.ISSUE_LINK_TYPE.deleted(name);
    } catch (Throwable ex) {
      if (ownsSession) {
        TransientStoreUtil.abort(ex, session);
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(ex);
    } finally {
      if (ownsSession) {
        TransientStoreUtil.commit(session);
      }
    }
  }
}
