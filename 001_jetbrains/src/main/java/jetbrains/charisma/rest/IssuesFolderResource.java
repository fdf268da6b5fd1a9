/*
 * Serves the current user's issue folders over REST and sets which folder the user's profile uses
 * as its filter folder. Both endpoints read the user from CurrentUserResidence, so they need a
 * request that has a resident user. The class-level transactional filter wraps each call. The GET
 * path maps each folder entity to an IssueFolder in the order SpecialFolders returns them. The
 * POST path writes one association and commits it.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.sun.jersey.spi.container.ResourceFilters;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.mps.webr.rpc.rest.runtime.TransactionalResourceFilter;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@Path("/issuesFolder")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
@ResourceFilters({TransactionalResourceFilter.class})
public class IssuesFolderResource implements Resource {
  public IssuesFolderResource() {
  }

  @GET
  @Path("")
  public List<IssueFolder> get() {
    // Copies the lazy select into a new ArrayList, so the list is fully built before it is
    // serialized. An empty folder sequence gives an empty list, not null.
    List<IssueFolder> issueFolders = ListSequence.fromListWithValues(new ArrayList<IssueFolder>(), Sequence.<Entity>fromIterable(((Iterable<Entity>) SpecialFolders.getIssueFolders(CurrentUserResidence.getResident()))).select(new ISelector<Entity, IssueFolder>() {
      public IssueFolder select(Entity it) {
        return new IssueFolder(it);
      }
    }));
    return issueFolders;
  }

  @POST
  @Path("/setContextFolder")
  @Produces("text/html;charset=UTF-8")
  public Response post_SetContextFolder(@QueryParam("folderId") String folderId) {
    // Points the profile's filterFolder association at the folder found by folderId. Nothing here
    // checks that the id resolves before it is stored.
    DirectedAssociationSemantics.setToOne(AssociationSemantics.getToOne(CurrentUserResidence.getResident(), "profile"), "filterFolder", IssueFolderImpl.findById(folderId));
    // Commits inside the request's session, so the new filter folder is persisted before the empty
    // 200 response is built.
    DnqUtils.getCurrentTransientSession().intermediateCommit();
    return Response.ok().build();
  }
}
