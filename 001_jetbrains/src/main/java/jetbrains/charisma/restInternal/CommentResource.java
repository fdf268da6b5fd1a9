/*
 * Serves the REST endpoints under /comment, all inside a transactional filter and all requiring a
 * logged-in user. Two endpoints add uploaded files or a base64 image to a draft comment of an
 * issue: they check attach permission, attach to the draft, then flush the session before
 * answering. The third suggests users to mention in a reply. It gathers users tied to the given
 * issues and ranks matching ones by visible name. It then appends more prefix matches that pass
 * the same exclusion rules, and converts at most optionsLimit users into suggestion items.
 */
package jetbrains.charisma.restInternal;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.sun.jersey.spi.container.ResourceFilters;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import jetbrains.charisma.customfields.complex.user.MultiUserFieldType;
import jetbrains.charisma.customfields.complex.user.SingleUserFieldType;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.DraftCommentImpl;
import jetbrains.charisma.persistent.IssueAttachmentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.charisma.rest.Base64String;
import jetbrains.charisma.rest.CanAttachSecurityConstraint;
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint;
import jetbrains.charisma.rest.RestUtil;
import jetbrains.charisma.service.UserFilterService;
import jetbrains.charisma.service.UserService;
import jetbrains.charisma.smartui.suggest.Suggestion;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.GenericSort;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ITranslator2;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.parser.runtime.base.SuggestItem;
import jetbrains.mps.webr.rpc.rest.runtime.TransactionalResourceFilter;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.mps.webr.rpc.rest.runtime.Transformer;
import jetbrains.mps.webr.runtime.requestProcessor.FileUploadRequestProcessor;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.fileupload.disk.DiskFileItem;

import webr.framework.url.UrlUtil;

@Path("/comment")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
@ResourceFilters(TransactionalResourceFilter.class)
public class CommentResource implements Resource {
  // Every multipart file item becomes an issue attachment carrying the given name and group and is
  // added to the draft. The response is 201 with the URL of the last attachment, or 204 when
  // nothing was uploaded.
  @POST
  @Path("/{issue}/{commentDraft}/attachment")
  
  public Response post_IssueCommentDraftAttachment(@Transformer("issueById") @PathParam(value = "issue") final Entity issue, @Transformer("commentDraftById") @PathParam(value = "commentDraft") final Entity commentDraft, @QueryParam(value = "group") final String group, @QueryParam(value = "name") final String name) {
    IsLoggedInSecurityConstraint.check();
    CanAttachSecurityConstraint.check(issue, null, null);
    Response.ResponseBuilder builder;
    if (Sequence.fromIterable(FileUploadRequestProcessor.getFileItems()).isNotEmpty()) {
      Entity issueAttachment = null;
      for (DiskFileItem it : Sequence.fromIterable(FileUploadRequestProcessor.getFileItems())) {
        // issueAttachment is overwritten on each pass, so with three uploaded files only the third
        // one's URL reaches the Location header.
        issueAttachment = RestUtil.setupAttachmentProperties(IssueAttachmentImpl.constructor(it), issue, name, group, null);
        ((DraftCommentImpl) DnqUtils.getPersistentClassInstance(commentDraft, "DraftComment")).addAttachment(issueAttachment, commentDraft);
      }
      // Flushing writes the new attachments out of the transient session before their persistent
      // file URL is built.
      DnqUtils.getCurrentTransientSession().flush();

      try {
        URI uri = new URI(UrlUtil.getPersistentFileUrl(issueAttachment, null, null, true));
        builder = Response.created(uri);
      } catch (URISyntaxException e) {
        // A malformed attachment URL is rethrown unchecked, so the request fails instead of
        // returning a partial response.
        throw new RuntimeException(e);
      }
    } else {
      builder = Response.noContent();
    }
    return builder.build();
  }
  @POST
  @Path("/{issue}/{commentDraft}/base64img")
  @Consumes("application/json")
  public Response post_IssueCommentDraftBase64img(@Transformer("issueById") @PathParam(value = "issue") final Entity issue, @Transformer("commentDraftById") @PathParam(value = "commentDraft") final Entity commentDraft, final Base64String data) {
    IsLoggedInSecurityConstraint.check();
    CanAttachSecurityConstraint.check(issue, null, null);
    Entity issueAttachment = RestUtil.attachmentFromBase64(data, issue);
    ((DraftCommentImpl) DnqUtils.getPersistentClassInstance(commentDraft, "DraftComment")).addAttachment(issueAttachment, commentDraft);
    DnqUtils.getCurrentTransientSession().flush();
    return RestUtil.responseOnAttachIssue(issueAttachment);
  }
  @GET
  @Path("/reply/suggest")
  
  public JaxbSuggest get_ReplySuggest(@QueryParam(value = "issueIds") final String issueIds, @QueryParam(value = "optionsLimit") Integer optionsLimit, @QueryParam(value = "prefix") String prefix) {
    IsLoggedInSecurityConstraint.check();
    // A missing limit defaults to 10 and a missing prefix to the empty string, so prefix.length()
    // in getSuggestions never sees null.
    if (optionsLimit == null) {
      optionsLimit = 10;
    }
    if (prefix == null) {
      prefix = "";
    }
    // Holds users related to the issues. check reads it lazily, so prefix-tree matches exclude
    // anyone already listed, which keeps the two halves of the result from repeating a user.
    final Set<Entity> users = SetSequence.fromSet(new HashSet<Entity>());
    final Entity loggedInUser = CurrentUserResidence.getResident();
    final Entity guest = ((UserService) ServiceLocator.getBean("userService")).getGuest();
    final Iterable<Entity> issues = CommandRestUtil.toIssues(issueIds);
    // getFilter tests one user and filter tests a sequence of users. Both combine check with
    // exclusion of banned users, so either entry point of the prefix-tree search applies the same
    // rules.
    UserFilterService.Filter filter = new UserFilterService.Filter() {
      public _FunctionTypes._return_P1_E0<? extends Boolean, ? super Entity> getFilter() {
        return new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
          public Boolean invoke(Entity it) {
            return check(it) && !(((UserImpl) DnqUtils.getPersistentClassInstance(it, "User")).isBanned(it));
          }
        };
      }
      public Iterable<Entity> filter(Iterable<Entity> usr) {
        return Sequence.fromIterable(UserImpl.filterBanned(usr, false)).where(new IWhereFilter<Entity>() {
          public boolean accept(Entity it) {
            return check(it);
          }
        });
      }
      // A user qualifies only if they are not the current user, not the guest, not already in
      // users, and can read every requested issue.
      private boolean check(final Entity it) {
        return !(EntityOperations.equals(it, loggedInUser)) && !(EntityOperations.equals(it, guest)) && !(QueryOperations.contains(users, it)) && Sequence.fromIterable(issues).all(new IWhereFilter<Entity>() {
          public boolean accept(Entity issue) {
            // Draft issues are skipped in the read-access test, so a draft among the issues never
            // disqualifies a user.
            return ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isDraft(issue) || ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isAccessible(Operation.READ, it, issue);
          }
        });
      }
    };
    {
      // Fills users before the final search runs; check depends on the set being complete when
      // searchInPrefixTree invokes the filter.
      Iterator<Entity> issueIterator = Sequence.fromIterable(issues).iterator();
      while (issueIterator.hasNext()) {
        final Entity issue = issueIterator.next();
        SetSequence.fromSet(users).addElement(AssociationSemantics.<Entity>getToOne(issue, "reporter"));
        SetSequence.fromSet(users).addElement(AssociationSemantics.<Entity>getToOne(issue, "updatedBy"));
        // From the issue's project fields, keeps the prototypes of single-user or multi-user type,
        // takes their values on this issue and casts each value to User.
        SetSequence.fromSet(users).addSequence(Sequence.fromIterable(AssociationSemantics.<Entity>getToMany(AssociationSemantics.<Entity>getToOne(issue, "project"), "fields")).<Entity>select(new ISelector<Entity, Entity>() {
          public Entity select(Entity it) {
            return AssociationSemantics.<Entity>getToOne(it, "prototype");
          }
        }).where(new IWhereFilter<Entity>() {
          public boolean accept(Entity it) {
            CustomFieldType type = ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(it, "AbstractCustomFieldPrototype")).getType(it);
            // Types are compared by identity against the registered singleton beans for the two
            // user field types.
            return type == ((SingleUserFieldType) ServiceLocator.getBean("singleUserFieldType")) || type == ((MultiUserFieldType) ServiceLocator.getBean("multiUserFieldType"));
          }
        }).translate(new ITranslator2<Entity, Object>() {
          public Iterable<Object> translate(Entity it) {
            return ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(it, "AbstractCustomFieldPrototype")).getValues(issue, it);
          }
        }).<Entity>select(new ISelector<Object, Entity>() {
          public Entity select(Object it) {
            return DnqUtils.<Entity>cast(it, "User");
          }
        }));
        // Adds each distinct author of the issue's comments.
        SetSequence.fromSet(users).addSequence(Sequence.fromIterable(QueryOperations.<Entity, Entity>selectDistinct(AssociationSemantics.<Entity>getToMany(issue, "comments"), "author")));
      }
    }
    // Reporter, updater or comment authors may include the caller or the guest, so both are
    // dropped from the related set.
    SetSequence.fromSet(users).removeElement(loggedInUser);
    SetSequence.fromSet(users).removeElement(guest);
    // The result is prefix matches among related non-banned users, sorted by visible name,
    // followed by filtered prefix-tree matches, truncated to optionsLimit. For example, with limit
    // 10 and 3 related matches, at most 7 prefix-tree users follow.
    return getSuggestions(prefix, QueryOperations.take(QueryOperations.<Entity>concat(QueryOperations.<Entity>query(UserImpl.filterBanned(((UserFilterService) ServiceLocator.getBean("userFilterService")).search(prefix, users), false), "User", new GenericSort(null, SortOperations.<Entity>toComparator(new ISelector<Entity, Comparable>() {
      public Comparable select(Entity it) {
        return ((UserImpl) DnqUtils.getPersistentClassInstance(it, "User")).getVisibleName(it);
      }
    }), true)), ((UserFilterService) ServiceLocator.getBean("userFilterService")).searchInPrefixTree(prefix, filter)), optionsLimit));
  }
  // Each user becomes a Suggestion of login (defaulting to "<no user>") and full name. The second
  // select only widens the type to SuggestItem, and the prefix and its length go into the wrapper.
  private JaxbSuggest getSuggestions(String prefix, Iterable<Entity> filteredUsers) {
    return new JaxbSuggest(prefix, prefix.length(), Sequence.fromIterable(filteredUsers).<Suggestion>select(new ISelector<Entity, Suggestion>() {
      public Suggestion select(Entity it) {
        return new Suggestion((String) PrimitiveAssociationSemantics.get(it, "login", String.class, "<no user>"), (String) PrimitiveAssociationSemantics.get(it, "fullName", String.class, null));
      }
    }).<SuggestItem>select(new ISelector<Suggestion, SuggestItem>() {
      public SuggestItem select(Suggestion it) {
        return it;
      }
    }));
  }
}
