/*
 * Handles REST endpoints under /folder for manual issue ordering: moving an issue relative to a
 * leading issue, or resetting an issue's position. Failures are returned rather than thrown, as a
 * ReorderResult carrying the folder, a status code and optional message arguments. The codes are
 * 500 for bad input or an exception during the operation, 406 when the folder has no custom order,
 * 404 when no folder is found, 403 without update permission, and 200 on success.
 */
package jetbrains.charisma.restInternal;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.sun.jersey.spi.container.ResourceFilters;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint;
import jetbrains.charisma.smartui.watchFolder.SavedQueryImpl;
import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.runtime.TransactionalResourceFilter;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.mps.webr.rpc.rest.runtime.Transformer;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@Path("/folder")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
@ResourceFilters(TransactionalResourceFilter.class)
public class FolderResource implements Resource {
  // Checks run in a fixed order: moved id, folder resolution, custom-order expectation, existence,
  // permission, then the issue lookups. An earlier failure therefore hides any later one.
  @POST
  @Path("/{folder}/moveIssue")
  
  public ReorderResult post_FolderMoveIssue(@Transformer("folderId") @PathParam(value = "folder") Entity folder, @QueryParam(value = "moved") final String moved, @QueryParam(value = "leading") final String leading, @QueryParam(value = "query") final String query, @QueryParam(value = "orderExpected") final boolean orderExpected) {
    IsLoggedInSecurityConstraint.check();

    // An empty moved id is rejected before any folder lookup.
    if (moved == null || moved.length() == 0) {
      return new ReorderResult(folder, 500, Sequence.<String>singleton("Empty moved issue id"));
    }

    // When the path did not resolve to a folder, the hidden saved query for the query text is used
    // instead.
    if (EntityOperations.equals(folder, null)) {
      folder = SavedQueryImpl.findHidden(query, true);
    }

    // A 406 is returned only when the caller expects ordering. With orderExpected false, a null
    // folder falls through to 404, and a folder without custom order goes on to the permission
    // check and the move.
    if ((EntityOperations.equals(folder, null) || !(SpecialFolders.hasCustomOrder(folder))) && orderExpected) {
      return new ReorderResult(folder, 406, null);
    }

    if (EntityOperations.equals(folder, null)) {
      return new ReorderResult(null, 404, null);
    }

    // Check permissions
    boolean updatable = ((IssueFolderImpl) DnqUtils.getPersistentClassInstance(folder, "IssueFolder")).isFolderAccessible(Operation.UPDATE, folder);
    if (!(updatable)) {
      // Unlike the reset endpoint, this 403 names who may update the folder.
      return composeForbidden(folder);
    }

    // Ok, let's do move
    Entity movedIssue = IssueImpl.fromId(moved);
    if (EntityOperations.equals(movedIssue, null)) {
      return new ReorderResult(folder, 500, Sequence.<String>singleton("Moved issue not found. Id: " + moved));
    }

    // An empty or absent leading id is allowed and passes whatever fromId returns. Only a
    // non-empty id that resolves to nothing is an error.
    Entity leadingIssue = IssueImpl.fromId(leading);
    if (leading != null && leading.length() > 0 && EntityOperations.equals(leadingIssue, null)) {
      return new ReorderResult(folder, 500, Sequence.<String>singleton("Leading issue not found. Id: " + leading));
    }

    // Any exception from the move becomes a 500 whose single argument is the exception's localized
    // message.
    try {
      ((IssueFolderImpl) DnqUtils.getPersistentClassInstance(folder, "IssueFolder")).moveIssue(movedIssue, leadingIssue, folder);
    } catch (Exception ex) {
      return new ReorderResult(folder, 500, Sequence.<String>singleton(ex.getLocalizedMessage()));
    }
    return new ReorderResult(folder, 200, null);
  }
  @POST
  @Path("/{folder}/resetIssuePosition")
  public ReorderResult post_FolderResetIssuePosition(@Transformer("folderId") @PathParam(value = "folder") final Entity folder, @QueryParam(value = "issue") final String issue) {
    IsLoggedInSecurityConstraint.check();

    if (EntityOperations.equals(folder, null) || !(SpecialFolders.hasCustomOrder(folder))) {
      return new ReorderResult(folder, 406, null);
    }

    // Check permissions
    boolean updatable = ((IssueFolderImpl) DnqUtils.getPersistentClassInstance(folder, "IssueFolder")).isFolderAccessible(Operation.UPDATE, folder);
    if (!(updatable)) {
      return new ReorderResult(folder, 403, null);
    }

    try {
      ((IssueFolderImpl) DnqUtils.getPersistentClassInstance(folder, "IssueFolder")).resetIssuePosition(IssueImpl.fromId(issue), folder);
    } catch (Exception ex) {
      return new ReorderResult(folder, 500, Sequence.<String>singleton(ex.getLocalizedMessage()));
    }
    return new ReorderResult(folder, 200, null);
  }
  // Builds 403 arguments as folder name, "user" or "group", then who may update. A watch folder
  // with an update share group yields the group name, and without one yields the owner's login.
  // Any other folder is treated as a project and yields its leader's login, e.g. {name, "user",
  // leader login}.
  private ReorderResult composeForbidden(final Entity folder) {
    if (DnqUtils._instanceOf(folder, "WatchFolder")) {
      Entity watchFolder = DnqUtils.<Entity>cast(folder, "WatchFolder");
      Entity updatableByGroup = ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(watchFolder, "WatchFolder")).getUpdateShareGroup(watchFolder);
      String updatableBy = (EntityOperations.equals(updatableByGroup, null) ? (String) PrimitiveAssociationSemantics.get(((WatchFolderImpl) DnqUtils.getPersistentClassInstance(watchFolder, "WatchFolder")).getOwner(watchFolder), "login", String.class, "<no user>") : (String) PrimitiveAssociationSemantics.get(updatableByGroup, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale()));
      return new ReorderResult(folder, 403, Sequence.<String>fromArray(new String[]{(String) PrimitiveAssociationSemantics.get(folder, "name", String.class, IssueFolderImpl.getNullName()), (EntityOperations.equals(updatableByGroup, null) ? "user" : "group"), updatableBy}));
    } else {
      Entity p = DnqUtils.<Entity>cast(folder, "Project");
      return new ReorderResult(folder, 403, Sequence.<String>fromArray(new String[]{(String) PrimitiveAssociationSemantics.get(folder, "name", String.class, IssueFolderImpl.getNullName()), "user", (String) PrimitiveAssociationSemantics.get(AssociationSemantics.<Entity>getToOne(p, "leader"), "login", String.class, "<no user>")}));
    }
  }
}
