/*
 * Serves one internal GET endpoint that runs an issue search on behalf of a ring user and returns
 * the found issue ids as a compressed binary stream. The caller must be logged in and root. The
 * ring user id is resolved to an account, which is installed as a temporary server principal.
 * While it is set, an optional folder is resolved and checked for read access, and the search
 * runs. The matched issues' local ids are then VLQ-serialized through gzip when the response body
 * is written. The principal is always unset in the finally block, including on the 400 and 403
 * exceptions thrown inside the try.
 */
package jetbrains.charisma.restInternal;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.sun.jersey.spi.container.ResourceFilters;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.misc.EntityIdsSerializer;
import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint;
import jetbrains.charisma.rest.IsRootSecurityConstraint;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.persistent.SearchRequestImpl;
import jetbrains.charisma.smartui.watchFolder.SavedQueryImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.runtime.TransactionalResourceFilter;
import jetbrains.mps.webr.rpc.rest.runtime.BadRequestException;
import jetbrains.mps.webr.rpc.rest.runtime.ForbiddenException;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.ring.profile.RingUserDataImpl;

@Path("/issueIds")
@Produces({MediaType.APPLICATION_XML + ";charset=UTF-8", MediaType.APPLICATION_JSON + ";charset=UTF-8"})
@ResourceFilters(TransactionalResourceFilter.class)
public class IssueIdsResource implements Resource {
  // Returns the ids of the issues found on behalf of a ring user:
  //    1. Fetch the ring user by userId
  //    2. Fetch the folder by folderId
  //         if no folder is found by id, look for a hidden saved query
  //    3. Perform search (build the query from queryStr)
  //    4. Return the list of found issue IDs in gzipped format
  public IssueIdsResource() {
  }

  // The method-level @Produces overrides the class-level XML/JSON types, because the body is raw
  // gzip bytes rather than a serialized object.
  @GET
  @Produces(MediaType.APPLICATION_OCTET_STREAM)
  public Response get(@QueryParam("userId") final String userId, @QueryParam("folderId") String folderId, @QueryParam("query") String queryStr) {
    // Both checks must pass, since the request then acts with another user's rights; they run
    // before any lookup or principal change.
    IsLoggedInSecurityConstraint.check();
    IsRootSecurityConstraint.check();

    Entity ringUserData = RingUserDataImpl.get(userId);

    // An unknown userId fails with 400 here, before the try, so no temporary principal has been
    // set that would need undoing.
    if (EntityOperations.equals(ringUserData, null)) {
      throw new BadRequestException("Could not find ring user by id '" + userId + "'");
    }

    // The "user" association of the ring data is the account that becomes the principal, and it is
    // used for the login shown in the 403 message.
    final Entity ringUser = AssociationSemantics.getToOne(ringUserData, "user");

    try {
      ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(ringUser);

      Entity issueFolder = null;
      // A null or empty folderId skips folder resolution entirely, so issueFolder stays null when
      // passed to search.
      if (folderId != null && folderId.length() > 0) {
        issueFolder = IssueFolderImpl.findById(folderId);

        if (EntityOperations.equals(issueFolder, null)) {
          // The fallback is looked up by the query text, not by folderId, so a stale folder id
          // still works when a hidden saved query for the same queryStr exists.
          issueFolder = SavedQueryImpl.findHidden(queryStr, true);
        }

        if (EntityOperations.equals(issueFolder, null)) {
          throw new BadRequestException("Could not find issue folder by id: '" + folderId + "'");
        }

        // The entity is wrapped in its persistent class to reach isFolderAccessible; READ access
        // is checked for the folder, whether it was found by id or as the hidden query. If the
        // account has no login, the message shows "<no user>".
        IssueFolderImpl folder = (IssueFolderImpl) DnqUtils.getPersistentClassInstance(issueFolder, "IssueFolder");
        if (!folder.isFolderAccessible(Operation.READ, issueFolder)) {
          throw new ForbiddenException("Issue folder found by id '" + folderId + "' is not accessible for user with ring id '" +
              userId + "' (login '" + (String) PrimitiveAssociationSemantics.get(ringUser, "login", String.class, "<no user>") + "')");
        }
      }

      // The search request for the current resident is fetched twice: once wrapped as
      // SearchRequestImpl to call search, and once as the raw entity passed into that same call.
      final SearchRequestImpl searchRequest = (SearchRequestImpl) DnqUtils.getPersistentClassInstance(SearchRequestImpl.getSearchRequest(CurrentUserResidence.getResident(), true), "SearchRequest");

      FilterData filterData = searchRequest.search(queryStr, issueFolder, SearchRequestImpl.getSearchRequest(CurrentUserResidence.getResident(), true));
      final Iterable<Entity> issues = filterData.getIssues(true, false);

      // The StreamingOutput body is not run here; Jersey calls write later, while sending the
      // response.
      return Response.ok().entity(new StreamingOutput() {
        @Override
        public void write(OutputStream stream) throws IOException, WebApplicationException {
          // Each issue becomes its entity's local id, a long, in the order the search returned
          // them.
          Iterable<Long> ids = Sequence.fromIterable(issues).select(new ISelector<Entity, Long>() {
            public Long select(Entity it) {
              return it.getId().getLocalId();
            }
          });

          // Closing the gzip stream writes the gzip trailer and also closes the response stream;
          // without it, the client would get truncated gzip data.
          OutputStream gzipStream = new GZIPOutputStream(stream);
          EntityIdsSerializer.vLQSerializedIdSequence(ids, gzipStream);
          gzipStream.flush();
          gzipStream.close();
        }
      }).build();

    } finally {
      ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
    }
  }
}
