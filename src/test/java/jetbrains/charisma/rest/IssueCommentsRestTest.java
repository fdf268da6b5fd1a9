/*
 * Calls the IssueResource methods for comments and attachments directly, with a temporary server
 * principal standing in for the signed-in user. Setup gives each of three users a role with its
 * own permission set, then creates project RE with issues RE-1 to RE-3, each reported by "reader"
 * and carrying one comment by "author" and one by "stranger". A second transaction, run with the
 * rules back on, removes stranger from its groups and takes the read-comment permission away from
 * the observer role, so stranger's own role decides what it sees. Each test uses its own issue
 * number because flushes can save its changes.
 */
package jetbrains.charisma.rest;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.JAXB;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.security.RoleImpl;
import jetbrains.charisma.persistence.security.Security;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueAttachmentImpl;
import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.RawIssues;
import jetbrains.charisma.service.UserService;
import jetbrains.charisma.standalone.ProgramServer;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.businessRules.runtime.RuleEngine;
import jetbrains.mps.webr.rpc.rest.runtime.ForbiddenException;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The REST methods of an issue's comments and attachments, called in-process as the signed-in
 * user (IssueRestTest drives them over HTTP). "author" may
 * edit and delete own comments, "reader" may read comments, "stranger" may read the issue but not
 * its comments. Each test works on its own issue (saved changes stay) in a session then aborted.
 */
public class IssueCommentsRestTest {
  @BeforeClass
  public static void start() throws Exception {
    // Rules and duplicate processing are off only while the first transaction stores the raw data.
    ProgramServer.startWithBeans();
    ((RuleEngine) ServiceLocator.getBean("ruleEngine")).addIgnoreThread();
    IssueImpl.setDuplicatesProcessingEnabled(false);
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Only author may update and delete comments and delete attachments; reader and stranger
        // differ only in READ_COMMENT.
        user("author", Permission.READ_ISSUE, Permission.READ_COMMENT, Permission.UPDATE_COMMENT, Permission.DELETE_COMMENT, Permission.DELETE_ATTACHMENT_ISSUE);
        user("reader", Permission.READ_ISSUE, Permission.READ_COMMENT);
        user("stranger", Permission.READ_ISSUE);
        Entity project = DnqUtils.getCurrentTransientSession().newEntity("Project");
        PrimitiveAssociationSemantics.set(project, "name", "Rest", String.class);
        PrimitiveAssociationSemantics.set(project, "shortName", "RE", String.class);
        // The flush saves the project's fields before RawIssues.issue queries them for defaults.
        DnqUtils.getCurrentTransientSession().flush();
        for (long i = 1; i <= 3; i++) {
          // Every issue has the same reporter and the same pair of comments, so the tests can find
          // comments by text.
          Entity issue = RawIssues.issue(project, i, "Over the wire", UserImpl.findUser("reader"));
          IssueCommentImpl.constructor("by author", UserImpl.findUser("author"), issue);
          IssueCommentImpl.constructor("by stranger", UserImpl.findUser("stranger"), issue);
        }
      }
    });
    ((RuleEngine) ServiceLocator.getBean("ruleEngine")).removeIgnoreThread();
    IssueImpl.setDuplicatesProcessingEnabled(true);
    // This transaction runs with the rules back on.
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // a new user joins the New Users group (role Reporter), and every user is in All Users
        // (role Observer): either would let "stranger" read comments
        Entity stranger = UserImpl.findUser("stranger");
        // Removes stranger from every group except All Users, which this call leaves out.
        for (Entity group : ((UserImpl) DnqUtils.getPersistentClassInstance(stranger, "User")).getUserGroupsExcludingAllUsersGroup(stranger)) {
          ((Security) ServiceLocator.getBean("security")).removeUserFromUserGroup(stranger, group);
        }
        // The observer role is found by the name userService gives; removing READ_COMMENT from it
        // affects every user in All Users, and reader keeps the permission through its own role.
        Entity observer = QueryOperations.getFirst(QueryOperations.query(null, "Role", new PropertyEqual("name", ((UserService) ServiceLocator.getBean("userService")).getObserverPermissionGroup())));
        DirectedAssociationSemantics.removeToMany(observer, "permissions", RoleImpl.toDeprecated(Permission.READ_COMMENT));
      }
    });
  }

  /**
   * Gives each user a new role holding exactly the listed permissions.
   */
  private static void user(String login, Permission... permissions) {
    Entity user = UserImpl.constructor(login, true);
    Entity role = DnqUtils.getCurrentTransientSession().newEntity("Role");
    for (Permission permission : permissions) {
      DirectedAssociationSemantics.createToMany(role, "permissions", RoleImpl.toDeprecated(permission));
    }
    Entity userRole = DnqUtils.getCurrentTransientSession().newEntity("UserRole");
    DirectedAssociationSemantics.setToOne(userRole, "role", role);
    AggregationAssociationSemantics.setManyToOne(user, "userRoles", "user", userRole);
  }

  /**
   * As in the vote tests, the principal is unset and the session aborted in the finally block,
   * whatever the check does.
   */
  private static void as(String login, long number, _FunctionTypes._void_P1_E0<Entity> check) {
    TransientStoreSession session = DnqUtils.beginTransientSession("rest");
    PrincipalManager principals = (PrincipalManager) ServiceLocator.getBean("principalManager");
    try {
      principals.setTemporaryServerPrincipal(UserImpl.findUser(login));
      // Matches numberInProject across all issues and takes the first match.
      check.invoke(QueryOperations.getFirst(QueryOperations.query(null, "Issue", new PropertyEqual("numberInProject", number))));
    } finally {
      principals.unsetTemporaryServerPrincipal();
      TransientStoreUtil.abort(session);
    }
  }

  /**
   * Formats each comment as "author: text" so lists compare as plain strings.
   */
  private static List<String> texts(List<Comment> comments) {
    List<String> result = new ArrayList<String>();
    for (Comment comment : comments) {
      result.add(comment.getAuthor() + ": " + comment.getText());
    }
    return result;
  }

  /**
   * Returns the issue's first comment whose text blob equals the given text, or null if none does.
   */
  private static Entity comment(Entity issue, String text) {
    for (Entity comment : ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getComments(issue)) {
      if (text.equals(PrimitiveAssociationSemantics.getBlobAsString(comment, "text"))) {
        return comment;
      }
    }
    return null;
  }

  /**
   * GET /{issue}/comment lists the comments with author and text to a user who may read them; a
   * user who may not read comments gets only their own.
   */
  @Test
  public void listComments() {
    as("reader", 1, new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(Entity issue) {
        List<String> all = texts(new IssueResource().get_IssueComment(issue, false, false));
        // The order of the returned comments is not asserted, so the texts are sorted before
        // comparing.
        java.util.Collections.sort(all);
        Assert.assertEquals(Arrays.asList("author: by author", "stranger: by stranger"), all);
      }
    });
    as("stranger", 1, new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(Entity issue) {
        // stranger lacks READ_COMMENT, so this call returns only stranger's own comment.
        Assert.assertEquals(Arrays.asList("stranger: by stranger"), texts(new IssueResource().get_CommentsIssue(issue)));
      }
    });
  }

  /**
   * PUT /{issue}/comment/{c} changes the text of one's own comment and is refused on another's;
   * DELETE /{issue}/comment/{c} marks one's own comment deleted and is refused on another's.
   */
  @Test
  public void editAndDeleteComment() {
    as("author", 2, new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(Entity issue) {
        Entity own = comment(issue, "by author");
        Entity other = comment(issue, "by stranger");
        // The request body is unmarshalled from XML carrying only the text attribute, as a client
        // would send it.
        Comment body = JAXB.unmarshal(new StringReader("<comment text=\"edited\"/>"), Comment.class);
        // The edit on one's own comment answers 200 and the new text reads back.
        Assert.assertEquals(200, new IssueResource().put_IssueCommentComment(issue, own, body).getStatus());
        Assert.assertEquals("edited", new IssueResource().get_IssueCommentComment(issue, own, false, false).getText());
        try {
          new IssueResource().put_IssueCommentComment(issue, other, body);
          Assert.fail();
        } catch (ForbiddenException e) {
          // After the refusal, the other user's comment keeps its text.
          Assert.assertEquals("by stranger", PrimitiveAssociationSemantics.getBlobAsString(other, "text"));
        }

        Assert.assertEquals(200, new IssueResource().delete_IssueCommentComment(issue, own).getStatus());
        // The flush saves the deletion before the comment is read back.
        DnqUtils.getCurrentTransientSession().flush();
        // Deletion only marks the comment: it is still found and reports deleted.
        Assert.assertTrue(new IssueResource().get_IssueCommentComment(issue, own, false, false).getDeleted());
        try {
          new IssueResource().delete_IssueCommentComment(issue, other);
          Assert.fail();
        } catch (ForbiddenException e) {
          // An unset flag reads as false, so the refused delete left the comment unmarked.
          Assert.assertFalse(PrimitiveAssociationSemantics.get(other, "deleted", Boolean.class, false));
        }
      }
    });
  }

  /**
   * GET /{issue}/attachment lists the attachments the user may see, with name and author; DELETE
   * /{issue}/attachment/{a} takes it off the issue.
   */
  @Test
  public void listAndDeleteAttachment() {
    as("author", 3, new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(Entity issue) {
        // The attachment holds one byte of content under the name log.txt.
        Entity attachment = IssueAttachmentImpl.constructor(new ByteArrayInputStream(new byte[]{1}), "log.txt", "UTF-8", "text/plain");
        ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).addAttachment(attachment, issue);
        // The attachment is saved before the resource lists it.
        DnqUtils.getCurrentTransientSession().flush();
        // getFileUrl holds the attachment entries, one per listed file.
        List<IssueAttachment> listed = new IssueResource().get_IssueAttachment(issue).getFileUrl();
        Assert.assertEquals(1, listed.size());
        Assert.assertEquals("log.txt", listed.get(0).getName());
        Assert.assertEquals("author", listed.get(0).getAuthorLogin());
        Assert.assertEquals(200, new IssueResource().delete_IssueAttachmentAttachment(issue, attachment, null).getStatus());
        // After the delete the list is empty, so the attachment no longer belongs to the issue.
        Assert.assertTrue(new IssueResource().get_IssueAttachment(issue).getFileUrl().isEmpty());
      }
    });
  }
}
