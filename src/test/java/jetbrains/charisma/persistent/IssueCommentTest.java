/*
 * Tests commenting through the issue's and the comment's own methods, on project "CO" with five
 * issues, one per test. Setup runs with rules ignored and duplicate processing off. It gives each
 * user a role built from a list of permissions. as() opens a session, signs a user in, passes the
 * issue to a check and always ends by signing out and aborting. Inside a check, switchTo() changes
 * the signed-in user in the same session, and flush() saves. Assertions then read the saved state
 * through the shared IssueCommentImpl instance from comments().
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;
import jetbrains.charisma.event.EventIssueListener;
import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.security.RoleImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.standalone.ProgramServer;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.businessRules.runtime.RuleEngine;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Commenting on an issue through the issue's and the comment's own methods that the comment
 * panel calls: add, edit (own and others' comments, by permission), soft delete and restore.
 * The issue is stored as an import stores it; "author", "reader" and "moderator" are imported
 * (banned) users with global roles. Each test works on its own issue (saved changes stay) in a session that is then aborted.
 */
public class IssueCommentTest {
  @BeforeClass
  public static void start() throws Exception {
    // Rules are ignored on this thread until removeIgnoreThread, so creating users, roles and
    // issues fires nothing.
    ProgramServer.startWithBeans();
    ((RuleEngine) ServiceLocator.getBean("ruleEngine")).addIgnoreThread();
    IssueImpl.setDuplicatesProcessingEnabled(false);
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The author may create and change their own comments, the reader may only read, and the
        // moderator may change others' comments but lacks CREATE_COMMENT.
        user("author", Permission.READ_ISSUE, Permission.CREATE_COMMENT, Permission.READ_COMMENT, Permission.UPDATE_COMMENT, Permission.DELETE_COMMENT);
        user("reader", Permission.READ_ISSUE, Permission.READ_COMMENT);
        user("moderator", Permission.READ_ISSUE, Permission.READ_COMMENT, Permission.UPDATE_NOT_OWN_COMMENT, Permission.DELETE_NOT_OWN_COMMENT);
        Entity project = DnqUtils.getCurrentTransientSession().newEntity("Project");
        PrimitiveAssociationSemantics.set(project, "name", "Comments", String.class);
        PrimitiveAssociationSemantics.set(project, "shortName", "CO", String.class);
        // the project's fields come with its flush
        DnqUtils.getCurrentTransientSession().flush();
        // Every issue has the same summary and the author as reporter; tests tell them apart only
        // by number.
        for (long i = 1; i <= 5; i++) {
          RawIssues.issue(project, i, "Talk about it", UserImpl.findUser("author"));
        }
      }
    });
    ((RuleEngine) ServiceLocator.getBean("ruleEngine")).removeIgnoreThread();
    IssueImpl.setDuplicatesProcessingEnabled(true);
  }

  private static void user(String login, Permission... permissions) {
    // Each user gets one new Role holding exactly the given permissions, converted by
    // RoleImpl.toDeprecated. The UserRole links only that role and is aggregated under the user's
    // "userRoles".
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
   * Runs the check on issue CO-number as the given user signed in, in a session then aborted.
   */
  private static void as(String login, long number, _FunctionTypes._void_P1_E0<Entity> check) {
    // All work in the check runs in this session; what was flushed stays saved, and the abort in
    // finally ends the session even when an assertion fails.
    TransientStoreSession session = DnqUtils.beginTransientSession("comments");
    PrincipalManager principals = (PrincipalManager) ServiceLocator.getBean("principalManager");
    try {
      principals.setTemporaryServerPrincipal(UserImpl.findUser(login));
      // The issue is loaded inside the new session by its number alone.
      check.invoke(QueryOperations.getFirst(QueryOperations.query(null, "Issue", new PropertyEqual("numberInProject", number))));
    } finally {
      principals.unsetTemporaryServerPrincipal();
      TransientStoreUtil.abort(session);
    }
  }

  private static void switchTo(String login) {
    PrincipalManager principals = (PrincipalManager) ServiceLocator.getBean("principalManager");
    // The current principal is unset before the next one is set, keeping the same session and
    // entities, so only the permission checks change.
    principals.unsetTemporaryServerPrincipal();
    principals.setTemporaryServerPrincipal(UserImpl.findUser(login));
  }

  private static IssueCommentImpl comments() {
    // Taken with a null entity; its methods are called with the comment as an argument, so one
    // instance serves every comment.
    return (IssueCommentImpl) DnqUtils.getPersistentClassInstance(null, "IssueComment");
  }

  private static void flush() {
    DnqUtils.getCurrentTransientSession().flush();
  }

  private static Entity onlyComment(Entity issue) {
    // Each test's issue holds a single comment, so the first comment is the one the test made.
    return QueryOperations.getFirst(AssociationSemantics.getToMany(issue, "comments"));
  }

  private static int count(Entity issue) {
    // Reads the stored commentsCount; limitedToGroup expects -1 there once a comment is limited.
    return PrimitiveAssociationSemantics.get(issue, "commentsCount", Integer.class, null);
  }

  /**
   * Posting the comment form reports the user's draft: the comment gets the draft's text, the
   * user as author and the time; it belongs to the issue's thread and project, the issue counts
   * it, and the draft is emptied for the next comment.
   */
  @Test
  public void addComment() {
    as("author", 1, new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(Entity issue) {
        // The time is taken before the report, so the comment's created stamp must fall between it
        // and the check below.
        long before = System.currentTimeMillis();
        Entity draft = DraftCommentImpl.constructor(UserImpl.findUser("author"), issue);
        // The draft text is stored with its "\r\n" fixed, which is why the comment reads
        // "Looks\nfine".
        PrimitiveAssociationSemantics.setBlobWithFixedNewlines(draft, "text", "Looks\r\nfine");
        ((DraftCommentImpl) DnqUtils.getPersistentClassInstance(draft, "DraftComment")).report(draft);
        // The count, the thread and the emptied draft are checked only after this flush saves the
        // report.
        flush();
        Entity comment = onlyComment(issue);
        Assert.assertEquals("Looks\nfine", comments().getText(comment));
        Assert.assertEquals(UserImpl.findUser("author"), comments().getAuthor(comment));
        long created = PrimitiveAssociationSemantics.get(comment, "created", Long.class, null);
        Assert.assertTrue(created >= before && created <= System.currentTimeMillis());
        Assert.assertEquals(issue, comments().getIssue(comment));
        Assert.assertEquals(AssociationSemantics.getToOne(issue, "project"), AssociationSemantics.getToOne(comment, "project"));
        Assert.assertEquals(1, count(issue));
        Assert.assertTrue(IssueCommentImpl.isCommentedBy(issue, UserImpl.findUser("author")));
        Assert.assertEquals("", PrimitiveAssociationSemantics.getBlobAsString(draft, "text"));
      }
    });
  }

  /**
   * The author may edit and delete their own comment; an edit stamps who changed it and when. A
   * reader may read it but not change it; a moderator may change others' comments.
   */
  @Test
  public void editRules() {
    as("author", 2, new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(Entity issue) {
        // Created directly, not through a draft, with its text, author and issue.
        Entity comment = IssueCommentImpl.constructor("first", UserImpl.findUser("author"), issue);
        flush();
        Assert.assertTrue(comments().isAccessible(Operation.UPDATE, comment));
        Assert.assertTrue(comments().isAccessible(Operation.DELETE, comment));

        switchTo("reader");
        Assert.assertTrue(comments().isAccessible(Operation.READ, comment));
        Assert.assertFalse(comments().isAccessible(Operation.UPDATE, comment));
        Assert.assertFalse(comments().isAccessible(Operation.DELETE, comment));

        switchTo("moderator");
        // Neither comment belongs to the moderator; UPDATE_NOT_OWN_COMMENT and
        // DELETE_NOT_OWN_COMMENT are what grant these.
        Assert.assertTrue(comments().isAccessible(Operation.UPDATE, comment));
        Assert.assertTrue(comments().isAccessible(Operation.DELETE, comment));
        long before = System.currentTimeMillis();
        PrimitiveAssociationSemantics.setBlob(comment, "text", "second");
        flush();
        Assert.assertEquals("second", comments().getText(comment));
        // The edit was saved with the moderator signed in, so the flush stamps them as updater,
        // not the author.
        Assert.assertEquals(UserImpl.findUser("moderator"), comments().getUpdatedBy(comment));
        Assert.assertTrue(comments().getUpdated(comment) >= before);

      }
    });
  }

  /**
   * Deleting a comment only marks it: its text reads as deleted and the issue stops counting it;
   * restoring brings both back.
   */
  @Test
  public void deleteAndRestore() {
    as("author", 3, new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(Entity issue) {
        Entity comment = IssueCommentImpl.constructor("oops", UserImpl.findUser("author"), issue);
        flush();
        // delete marks the comment and keeps it, so isLogicallyDeleted holds and restore can undo
        // it.
        comments().delete(comment);
        flush();
        Assert.assertTrue(comments().isLogicallyDeleted(comment));
        Assert.assertNotEquals("oops", comments().getText(comment));
        // A marked comment leaves the issue's count, which drops from 1 to 0 and returns to 1 on
        // restore.
        Assert.assertEquals(0, count(issue));
        comments().restore(comment);
        flush();
        Assert.assertEquals("oops", comments().getText(comment));
        Assert.assertEquals(1, count(issue));
      }
    });
  }

  /**
   * Deleting a comment for good removes it from the issue when saved.
   */
  @Test
  public void deletePermanently() {
    as("author", 4, new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(Entity issue) {
        Entity comment = IssueCommentImpl.constructor("gone", UserImpl.findUser("author"), issue);
        flush();
        comments().deletePermanently(comment);
        // the stand-in store refuses the history event's link to the removed comment: no history here
        ((EventIssueListener) ServiceLocator.getBean("eventIssueListener")).addIgnoreThread();
        try {
          flush();
        } finally {
          ((EventIssueListener) ServiceLocator.getBean("eventIssueListener")).removeIgnoreThread();
        }
        // After the flush the comment is gone from the issue itself, not only hidden, and the
        // count is 0.
        Assert.assertTrue(QueryOperations.isEmpty(AssociationSemantics.getToMany(issue, "comments")));
        Assert.assertEquals(0, count(issue));
      }
    });
  }

  /**
   * A comment limited to a group is read only by its author (and the group): others neither see
   * it, nor find the issue as commented by its author, and the issue stops keeping a plain count.
   */
  @Test
  public void limitedToGroup() {
    as("author", 5, new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(Entity issue) {
        Entity group = DnqUtils.getCurrentTransientSession().newEntity("UserGroup");
        PrimitiveAssociationSemantics.set(group, "name", "team", String.class);
        // allUsersGroup is false, so membership in the group limits who can read the comment.
        PrimitiveAssociationSemantics.set(group, "allUsersGroup", false, Boolean.class);
        Entity comment = IssueCommentImpl.constructor("secret", UserImpl.findUser("author"), issue);
        DirectedAssociationSemantics.setToOne(comment, "permittedGroup", group);
        flush();
        // A limited comment makes the issue store -1 rather than a plain count.
        Assert.assertEquals(-1, count(issue));
        Assert.assertTrue(comments().isAccessible(Operation.READ, comment));
        // The query is built while the author is signed in and used again after the switches
        // below.
        Iterable<Entity> issues = QueryOperations.query(null, "Issue", new PropertyEqual("numberInProject", 5L));

        switchTo("reader");
        Assert.assertFalse(comments().isAccessible(Operation.READ, comment));
        // For the reader, read filtering leaves nothing of the issue's comments.
        Assert.assertTrue(QueryOperations.isEmpty(IssueCommentImpl.applyReadPermissions(AssociationSemantics.getToMany(issue, "comments"), UserImpl.findUser("reader"))));
        Assert.assertTrue(QueryOperations.isEmpty(IssueCommentImpl.whereCommentedBy(issues, UserImpl.findUser("author"))));
        // The stored count is -1, but getCommentsCount with true gives the reader's visible count,
        // which is 0.
        Assert.assertEquals(0, ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getCommentsCount(true, issue));

        switchTo("author");
        // Signed in again, the author finds the issue through their limited comment, exactly once.
        Assert.assertEquals(1, QueryOperations.getSize(IssueCommentImpl.whereCommentedBy(issues, UserImpl.findUser("author"))));
      }
    });
  }
}
