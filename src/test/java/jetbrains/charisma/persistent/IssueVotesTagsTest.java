/*
 * Sets up, once per class, a server with two users ("author" with no role, "fan" with a role) and
 * project VO with issues VO-1 to VO-4, all stored with rules and duplicate processing off. Each
 * test then signs in as a user through as(), looks up its own issue by number and checks voting,
 * starring or tagging through the commands and IssueImpl/UserImpl methods. Flushes inside a test
 * can save changes, so every test uses a different issue number and none sees another's votes,
 * stars or tags.
 */
package jetbrains.charisma.persistent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.security.RoleImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartui.commands.AddNewTagCommandExecutor;
import jetbrains.charisma.smartui.commands.UnvoteIssueCommandExecutor;
import jetbrains.charisma.smartui.commands.VoteIssueCommandExecutor;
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
 * Voting for, starring and tagging an issue, through the commands and the issue's own
 * methods the issue page calls. The issue (reported by "author") is stored as an import stores
 * it; "fan" is an imported (banned) user with the rights to read issues and make tags. Changes
 * are made in aborted sessions as the signed-in user.
 */
public class IssueVotesTagsTest {
  @BeforeClass
  public static void start() throws Exception {
    // The server and its beans must exist before any ServiceLocator lookup below.
    ProgramServer.startWithBeans();
    ((RuleEngine) ServiceLocator.getBean("ruleEngine")).addIgnoreThread();
    // Rules and duplicate processing stay off only for the setup transaction, so the raw entities
    // are stored without the program reacting to them; both are turned back on once it returns.
    IssueImpl.setDuplicatesProcessingEnabled(false);
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // "author" is the reporter of every issue here, which is why reporterCannotVote refuses
        // its vote.
        Entity author = UserImpl.constructor("author", true);
        Entity fan = UserImpl.constructor("fan", true);
        Entity role = DnqUtils.getCurrentTransientSession().newEntity("Role");
        // fan's role holds only these two permissions; author gets no role, and tagAndUntag relies
        // on that difference when the tag command refuses author.
        DirectedAssociationSemantics.createToMany(role, "permissions", RoleImpl.toDeprecated(Permission.READ_ISSUE));
        DirectedAssociationSemantics.createToMany(role, "permissions", RoleImpl.toDeprecated(Permission.CREATE_WATCH_FOLDER));
        Entity userRole = DnqUtils.getCurrentTransientSession().newEntity("UserRole");
        DirectedAssociationSemantics.setToOne(userRole, "role", role);
        // The UserRole is aggregated under fan, so the role applies to fan alone.
        AggregationAssociationSemantics.setManyToOne(fan, "userRoles", "user", userRole);
        Entity project = DnqUtils.getCurrentTransientSession().newEntity("Project");
        PrimitiveAssociationSemantics.set(project, "name", "Votes", String.class);
        PrimitiveAssociationSemantics.set(project, "shortName", "VO", String.class);
        // the project's fields come with its flush
        DnqUtils.getCurrentTransientSession().flush();
        // Four issues, numbered 1 to 4, one for each test method.
        for (long i = 1; i <= 4; i++) {
          RawIssues.issue(project, i, "Vote for me", author);
        }
      }
    });
    ((RuleEngine) ServiceLocator.getBean("ruleEngine")).removeIgnoreThread();
    IssueImpl.setDuplicatesProcessingEnabled(true);
  }

  /**
   * Runs the check on issue VO-number (one for each test, as saved changes stay) as the given
   * user signed in, in a session that is then aborted.
   */
  private static void as(String login, long number, _FunctionTypes._void_P1_E0<Entity> check) {
    // The principal is unset before the session is aborted, in a finally block, so a failing
    // assertion neither leaves the user signed in for the next test nor keeps the session open.
    TransientStoreSession session = DnqUtils.beginTransientSession("votes");
    PrincipalManager principals = (PrincipalManager) ServiceLocator.getBean("principalManager");
    try {
      principals.setTemporaryServerPrincipal(UserImpl.findUser(login));
      // The query has no source, so it searches every Issue; getFirst takes the first match for
      // the number.
      check.invoke(QueryOperations.getFirst(QueryOperations.query(null, "Issue", new PropertyEqual("numberInProject", number))));
    } finally {
      principals.unsetTemporaryServerPrincipal();
      TransientStoreUtil.abort(session);
    }
  }

  private static IssueImpl issues() {
    // Issue methods are called on this shared IssueImpl instance, with the issue entity passed as
    // an argument.
    return (IssueImpl) DnqUtils.getPersistentClassInstance(null, "Issue");
  }

  private static int votes(Entity issue) {
    // The stored count is unboxed to int; RawIssues.issue sets it to 0, so it is never null for
    // these issues.
    return PrimitiveAssociationSemantics.get(issue, "votes", Integer.class, null);
  }

  /**
   * The vote command counts the user once, however often it runs; the count holds when the change
   * is saved, and saving it makes the voter watch the issue (auto-watch); the unvote command
   * takes the vote back.
   */
  @Test
  public void voteCountsOnceAndUnvotes() {
    as("fan", 1, new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(Entity issue) {
        Entity fan = UserImpl.findUser("fan");
        new VoteIssueCommandExecutor().execute(issue);
        // The second run of the command must not add a second vote.
        new VoteIssueCommandExecutor().execute(issue);
        // The flush saves the vote, and the auto-watch checked by isStarred below follows from
        // that save.
        DnqUtils.getCurrentTransientSession().flush();
        Assert.assertEquals(1, votes(issue));
        Assert.assertTrue(issues().hasVote(fan, issue));
        Assert.assertEquals(Arrays.asList(fan), list(AssociationSemantics.getToMany(issue, "voters")));
        Assert.assertTrue(QueryOperations.contains(AssociationSemantics.getToMany(fan, "votedIssues"), issue));
        // Once the user has voted, canVote is false, so the vote button offers no second vote.
        Assert.assertFalse(issues().canVote(fan, issue));
        Assert.assertTrue(issues().isStarred(issue));

        new UnvoteIssueCommandExecutor().execute(issue);
        DnqUtils.getCurrentTransientSession().flush();
        Assert.assertEquals(0, votes(issue));
        Assert.assertFalse(issues().hasVote(fan, issue));
        // the vote button toggles it back on
        Assert.assertNull(issues().toggleVote(issue));
        Assert.assertEquals(1, votes(issue));
      }
    });
  }

  /**
   * Nobody votes for the issue they reported: the button says why, and the command does nothing.
   */
  @Test
  public void reporterCannotVote() {
    as("author", 2, new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(Entity issue) {
        String refusal = issues().toggleVote(issue);
        // Only the start and end of the refusal are compared, so the character between "can" and
        // "t" is not checked.
        Assert.assertTrue(refusal, refusal.startsWith("You can") && refusal.endsWith("t vote for an issue that you reported"));
        // Calling vote directly, past the button, still leaves the count at 0.
        issues().vote(UserImpl.findUser("author"), issue);
        Assert.assertEquals(0, votes(issue));
        Assert.assertFalse(issues().canVote(UserImpl.findUser("author"), issue));
      }
    });
  }

  /**
   * Starring watches the issue through the user's star tag, which is made on first use and is not
   * listed among the issue's tags; unstarring removes it.
   */
  @Test
  public void starAndUnstar() {
    as("fan", 3, new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(Entity issue) {
        Entity fan = UserImpl.findUser("fan");
        // The watch methods belong to UserImpl and take both the issue and the user.
        UserImpl users = (UserImpl) DnqUtils.getPersistentClassInstance(fan, "User");
        Assert.assertFalse(issues().isStarred(issue));
        users.watchIssue(issue, fan);
        Assert.assertTrue(issues().isStarred(issue));
        // The star tag does not count as an explicit tag, so the list stays empty even while the
        // issue is starred.
        Assert.assertTrue(issues().getExplicitTags(issue).isEmpty());
        users.unwatchIssue(issue, fan);
        Assert.assertFalse(issues().isStarred(issue));
      }
    });
  }

  /**
   * The tag command makes the tag and tags the issue; removing the tag by name untags it. A user
   * without the right to make tags is refused.
   */
  @Test
  public void tagAndUntag() {
    as("fan", 4, new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(Entity issue) {
        // The command runs as fan, whose role lets the tag be created.
        new AddNewTagCommandExecutor("release").execute(issue);
        Assert.assertTrue(issues().hasTag("release", issue));
        List<String> names = new ArrayList<String>();
        for (Entity tag : issues().getExplicitTags(issue)) {
          names.add(PrimitiveAssociationSemantics.get(tag, "name", String.class, null));
        }
        Assert.assertEquals(Arrays.asList("release"), names);
        issues().removeTag("release", issue);
        Assert.assertFalse(issues().hasTag("release", issue));
        // For a name the issue is not tagged with, removeTag returns null.
        Assert.assertNull(issues().removeTag("nothing", issue));
      }
    });
    // Same issue 4, but in a new session as author, who was given no role in the setup.
    as("author", 4, new _FunctionTypes._void_P1_E0<Entity>() {
      public void invoke(Entity issue) {
        try {
          new AddNewTagCommandExecutor("mine").execute(issue);
          Assert.fail();
        } catch (SecurityException e) {
          // The refusal message is compared exactly.
          Assert.assertEquals("You have no rights to create new tag", e.getMessage());
        }
      }
    });
  }

  /**
   * Copies the iterable into a List so assertEquals can compare it with Arrays.asList.
   */
  private static List<Entity> list(Iterable<Entity> entities) {
    List<Entity> result = new ArrayList<Entity>();
    for (Entity entity : entities) {
      result.add(entity);
    }
    return result;
  }
}
