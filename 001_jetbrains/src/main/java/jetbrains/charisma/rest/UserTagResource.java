/*
 * Serves the current user's issue tags over REST at /user/tag: listing them, reading one, creating
 * one, updating one and deleting one. Handlers check login, and the ones that change data also
 * check a watch-folder permission. A tag entity is used through its WatchFolder view to set the
 * visible and updatable share groups. It is used through its IssueTag view to find the owner whose
 * watch rule carries the UNTAG_ON_RESOLVE flag. assertNotExist keeps tag names unique on create
 * and on rename, and ResponseUtil builds the responses with URLs of the form /user/tag/{name}.
 */
package jetbrains.charisma.rest;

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
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.smartadmin.rest.ResponseUtil;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.charisma.smartui.watchFolder.RuleType;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.charisma.smartui.watchFolder.WatchRuleImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.runtime.TransactionalResourceFilter;
import jetbrains.mps.webr.rpc.rest.runtime.RESTAlreadyExistsException;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.mps.webr.rpc.rest.runtime.Transformer;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.url.UrlUtil;

@Path("/user/tag")
@Produces({MediaType.APPLICATION_XML + ";charset=UTF-8", MediaType.APPLICATION_JSON + ";charset=UTF-8"})
@ResourceFilters(value = {TransactionalResourceFilter.class})
public class UserTagResource implements Resource {
  public UserTagResource() {
  }

  @GET
  public List<Tag> get() {
    IsLoggedInSecurityConstraint.check();
    // Wraps each tag that IssueTagImpl.getTags returns for the current user in a Tag and copies
    // them into a new list.
    return ListSequence.fromListWithValues(new ArrayList<Tag>(), Sequence.fromIterable((Iterable<Entity>) IssueTagImpl.getTags(CurrentUserResidence.getResident())).<Tag>select(new ISelector<Entity, Tag>() {
      public Tag select(Entity tag) {
        return new Tag(tag);
      }
    }));
  }

  @GET
  @Path("/{tag}")
  public Tag get_Tag(@Transformer("tagName") @PathParam("tag") Entity tag) {
    // The path segment is resolved to a tag entity by the tagName transformer; reading a tag needs
    // only a login.
    IsLoggedInSecurityConstraint.check();
    return new Tag(tag);
  }

  @PUT
  @Path("/{tagName}")
  public Response put_TagName(@PathParam("tagName") String tagName, @QueryParam("visibleForGroup") String visibleForGroup, @QueryParam("updatableByGroup") String updatableByGroup, @QueryParam("untagOnResolve") boolean untagOnResolve) {
    IsLoggedInSecurityConstraint.check();
    HasPermissionSecurityConstraint.check(Permission.CREATE_WATCH_FOLDER, null);
    assertNotExist(tagName);
    // getTag is called with true here and with false in assertNotExist, where a null result means
    // no tag has that name. The flag is then set on the watch rule that getWatchRule returns for
    // the tag's owner, who is found through the IssueTag view.
    Entity tag = IssueTagImpl.getTag(CurrentUserResidence.getResident(), tagName, true);
    ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(tag, "WatchFolder")).setShareGroup(RestFindUtil.getGroup("visibleForGroup", visibleForGroup), tag);
    ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(tag, "WatchFolder")).setUpdateShareGroup(RestFindUtil.getGroup("updatableByGroup", updatableByGroup), tag);
    ((WatchRuleImpl) DnqUtils.getPersistentClassInstance(((WatchFolderImpl) DnqUtils.getPersistentClassInstance(tag, "WatchFolder")).getWatchRule(((IssueTagImpl) DnqUtils.getPersistentClassInstance(tag, "IssueTag")).getOwner(tag), tag), "WatchRule")).set(RuleType.UNTAG_ON_RESOLVE, untagOnResolve, ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(tag, "WatchFolder")).getWatchRule(((IssueTagImpl) DnqUtils.getPersistentClassInstance(tag, "IssueTag")).getOwner(tag), tag));
    // The Location URL uses the requested tag name.
    return ResponseUtil.created(getUrl(tagName));
  }

  @POST
  @Path("/{tag}")
  public Response post_Tag(@Transformer("tagName") @PathParam("tag") Entity tag, @QueryParam("newName") String newName, @QueryParam("visibleForGroup") String visibleForGroup, @QueryParam("updatableByGroup") String updatableByGroup, @QueryParam("untagOnResolve") Boolean untagOnResolve) {
    IsLoggedInSecurityConstraint.check();
    HasPermissionSecurityConstraint.check(Permission.UPDATE_WATCH_FOLDER, null);
    // The old name is captured before the rename so that ResponseUtil.updated can report both
    // names.
    String oldName = (String) PrimitiveAssociationSemantics.get(tag, "name", String.class, IssueFolderImpl.getNullName());
    // Only a non-empty newName that differs from the current name triggers the uniqueness check
    // and the rename; resending the same name would otherwise fail against the tag itself.
    if (newName != null && newName.length() > 0 && jetbrains.charisma.rest.UserTagResource.isNotEqual(newName, oldName)) {
      assertNotExist(newName);
      PrimitiveAssociationSemantics.set(tag, "name", newName, String.class);
    }
    // Each optional parameter that is null leaves its setting untouched, so a POST carrying only
    // newName changes nothing but the name.
    if (visibleForGroup != null) {
      ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(tag, "WatchFolder")).setShareGroup(RestFindUtil.getGroup("visibleForGroup", visibleForGroup), tag);
    }
    if (updatableByGroup != null) {
      ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(tag, "WatchFolder")).setUpdateShareGroup(RestFindUtil.getGroup("updatableByGroup", updatableByGroup), tag);
    }
    // Updates the owner's watch rule for this tag in the same way as PUT, but only when the
    // parameter was sent.
    if (untagOnResolve != null) {
      ((WatchRuleImpl) DnqUtils.getPersistentClassInstance(((WatchFolderImpl) DnqUtils.getPersistentClassInstance(tag, "WatchFolder")).getWatchRule(((IssueTagImpl) DnqUtils.getPersistentClassInstance(tag, "IssueTag")).getOwner(tag), tag), "WatchRule")).set(RuleType.UNTAG_ON_RESOLVE, untagOnResolve, ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(tag, "WatchFolder")).getWatchRule(((IssueTagImpl) DnqUtils.getPersistentClassInstance(tag, "IssueTag")).getOwner(tag), tag));
    }
    // Reading the name again makes the URL reflect a rename.
    return ResponseUtil.updated(getUrl((String) PrimitiveAssociationSemantics.get(tag, "name", String.class, IssueFolderImpl.getNullName())), oldName, newName);
  }

  @DELETE
  @Path("/{tag}")
  public Response delete_Tag(@Transformer("tagName") @PathParam("tag") Entity tag) {
    IsLoggedInSecurityConstraint.check();
    HasPermissionSecurityConstraint.check(Permission.DELETE_WATCH_FOLDER, null);
    // Deletion goes to ResponseUtil.deleted with the entity already resolved from the path.
    return ResponseUtil.deleted(tag);
  }

  private Iterable<Entity> parseProjects(String source) {
    if (source == null || source.length() == 0) {
      return null;
    }
    String[] strings = source.split(",");
    return Sequence.fromIterable(Sequence.fromArray(strings)).where(new IWhereFilter<String>() {
      public boolean accept(String v) {
        return v != null && v.length() > 0;
      }
    }).<Entity>select(new ISelector<String, Entity>() {
      public Entity select(String id) {
        return ProjectImpl.findProject(id);
      }
    }).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity p) {
        return !(EntityOperations.equals(p, null));
      }
    });
  }

  private void assertNotExist(String tagName) {
    // A tag already exists when a lookup for the current user with the create argument false
    // returns a non-null entity.
    if (!(EntityOperations.equals(IssueTagImpl.getTag(CurrentUserResidence.getResident(), tagName, false), null))) {
      throw new RESTAlreadyExistsException("Tag", tagName);
    }
  }

  private UrlUtil.Url getUrl(String name) {
    // For the name "urgent" this gives the REST path user/tag/urgent with no query parameters.
    return UrlUtil.getRestPathUri(new String[]{"user", "tag"}).addPathElements(new String[]{name}).addQueryParameters(new QueryParameter[0]);
  }

  private static boolean isNotEqual(Object a, Object b) {
    // Two nulls count as equal, null against a value counts as unequal, and otherwise the result
    // is the negation of a.equals(b).
    return (a != null ? !a.equals(b) : a != b);
  }
}
