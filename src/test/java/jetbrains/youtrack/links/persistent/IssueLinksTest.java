/*
 * Tests issue links against a server started once for the class. start() stores six issues, LI-1
 * to LI-6, while business rules are ignored and duplicate processing is off. Every test then runs
 * through inSession, which opens a transient session as the user "linker", loads the six issues by
 * number in order and aborts the session afterwards, so links vanish unless a test flushes them.
 * The helpers list and roles copy link queries into plain lists so they can be compared with
 * Arrays.asList.
 */
package jetbrains.youtrack.links.persistent;

import jetbrains.charisma.persistent.RawIssues;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.IssueLinkTypeAux;
import jetbrains.charisma.smartui.commands.LinkCommandExecutor;
import jetbrains.charisma.standalone.ProgramServer;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.businessRules.runtime.RuleEngine;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Linking issues: the link command joins two issues and each reads the other under its own
 * role; removing the link clears both ends. Issues are raw store entities of one project, changed
 * in aborted sessions as an imported (banned) user.
 */
public class IssueLinksTest {
  @BeforeClass
  public static void start() throws Exception {
    // The server must be up before any ServiceLocator lookup, because every bean below comes from
    // it.
    ProgramServer.startWithBeans();
    // the issues are stored as an import stores them (rules off for this thread)
    ((RuleEngine) ServiceLocator.getBean("ruleEngine")).addIgnoreThread();
    // Turned off only while the raw issues are stored, and turned back on at the end of start().
    IssueImpl.setDuplicatesProcessingEnabled(false);
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((IssueLinkTypeAux) ServiceLocator.getBean("issueLinkTypeAux")).createIssueLinkTypeIfNotExists();
        // inSession later finds this user by the same login and acts as it.
        Entity user = UserImpl.constructor("linker", true);
        Entity project = DnqUtils.getCurrentTransientSession().newEntity("Project");
        PrimitiveAssociationSemantics.set(project, "name", "Links", String.class);
        PrimitiveAssociationSemantics.set(project, "shortName", "LI", String.class);
        // the project's fields come with its flush
        DnqUtils.getCurrentTransientSession().flush();
        // Each i becomes numberInProject, so the list built by inSession holds LI-i at index i-1.
        // For example, issues.get(3) is LI-4.
        for (int i = 1; i <= 6; i++) {
          RawIssues.issue(project, i, "Issue " + i, user);
        }
      }
    });
    ((RuleEngine) ServiceLocator.getBean("ruleEngine")).removeIgnoreThread();
    IssueImpl.setDuplicatesProcessingEnabled(true);
  }

  /**
   * Runs check with the six issues inside one session that is always aborted. Only changes flushed
   * inside check outlive the call.
   */
  private static void inSession(_FunctionTypes._void_P1_E0<List<Entity>> check) {
    TransientStoreSession session = DnqUtils.beginTransientSession("links");
    PrincipalManager principals = (PrincipalManager) ServiceLocator.getBean("principalManager");
    try {
      principals.setTemporaryServerPrincipal(UserImpl.findUser("linker"));
      List<Entity> issues = new ArrayList<Entity>();
      for (int i = 1; i <= 6; i++) {
        // The query matches on the number alone across all issues, and getFirst keeps the first
        // match.
        issues.add(QueryOperations.getFirst(QueryOperations.query(null, "Issue", new PropertyEqual("numberInProject", (long) i))));
      }
      check.invoke(issues);
    } finally {
      // The principal is unset before the abort. The abort drops every unflushed change, so each
      // test sees only what start() and earlier flushes stored.
      principals.unsetTemporaryServerPrincipal();
      TransientStoreUtil.abort(session);
    }
  }

  /**
   * Accepts null and returns an empty list for it, so isEmpty checks pass whether a query yields
   * null or nothing.
   */
  private static List<Entity> list(Iterable<Entity> issues) {
    List<Entity> result = new ArrayList<Entity>();
    if (issues != null) {
      for (Entity issue : issues) {
        result.add(issue);
      }
    }
    return result;
  }

  /**
   * Collects the role names under which from sees to. The list is empty when the issues are not
   * linked.
   */
  private static List<String> roles(Entity from, Entity to) {
    List<String> result = new ArrayList<String>();
    for (String role : IssueLinkPrototypeUtil.getLinkRolesFromIssueToIssue(from, to)) {
      result.add(role);
    }
    return result;
  }

  @Test
  public void linkedIssuesReadEachOtherAndUnlink() {
    inSession(new _FunctionTypes._void_P1_E0<List<Entity>>() {
      public void invoke(List<Entity> issues) {
        Entity a = issues.get(0);
        Entity b = issues.get(1);
        // A directed prototype whose two ends read differently, as the next assertions show.
        Entity depend = IssueLinkPrototypeImpl.find("Depend");
        // "LI-1 depends on LI-2", as the command given on LI-1 runs
        new LinkCommandExecutor(null, depend, false, b).execute(a);
        // the command on the issue it names links nothing
        new LinkCommandExecutor(null, depend, false, b).execute(b);
        // each role reads "from <role> to"
        Assert.assertEquals(Arrays.asList("depends on"), roles(a, b));
        // From the other end the same link reads under the opposite role.
        Assert.assertEquals(Arrays.asList("is required for"), roles(b, a));
        // getLinkedIssuesByRole is role-specific: b has no "depends on" links, which the assertion
        // after the next one checks.
        Assert.assertEquals(Arrays.asList(b), list(IssueLinkPrototypeUtil.getLinkedIssuesByRole(a, "depends on")));
        Assert.assertEquals(Arrays.asList(a), list(IssueLinkPrototypeUtil.getLinkedIssuesByRole(b, "is required for")));
        Assert.assertTrue(list(IssueLinkPrototypeUtil.getLinkedIssuesByRole(b, "depends on")).isEmpty());

        // The model shows a's links grouped by prototype and direction.
        IssueLinksModel model = new IssueLinksModel(a);
        Assert.assertTrue(model.hasLinks());
        Assert.assertEquals(Arrays.asList(b), list(model.getLinks(depend, false)));
        // For a direction with no links, getLinks gives null rather than an empty sequence.
        Assert.assertNull(model.getLinks(depend, true));
        // LI-3 was never linked.
        Assert.assertFalse(new IssueLinksModel(issues.get(2)).hasLinks());

        ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(depend, "IssueLinkPrototype")).unlink(b, a, depend);
        // unlink was given b then a, yet both directions are gone.
        Assert.assertTrue(roles(a, b).isEmpty());
        Assert.assertTrue(roles(b, a).isEmpty());
        Assert.assertFalse(new IssueLinksModel(b).hasLinks());
      }
    });
  }

  /**
   * An undirected link reads the same role from both ends.
   */
  @Test
  public void relatesReadsTheSameRoleBothWays() {
    inSession(new _FunctionTypes._void_P1_E0<List<Entity>>() {
      public void invoke(List<Entity> issues) {
        Entity relates = IssueLinkPrototypeImpl.find("Relates");
        new LinkCommandExecutor(null, relates, true, issues.get(1)).execute(issues.get(0));
        Assert.assertEquals(Arrays.asList("relates to"), roles(issues.get(0), issues.get(1)));
        Assert.assertEquals(Arrays.asList("relates to"), roles(issues.get(1), issues.get(0)));
        Assert.assertEquals(Arrays.asList(issues.get(0)), list(IssueLinkPrototypeUtil.getLinkedIssuesByRole(issues.get(1), "relates to")));
        Assert.assertEquals(Arrays.asList(issues.get(1)), list(IssueLinkPrototypeUtil.getLinkedIssuesByRole(issues.get(0), "relates to")));
      }
    });
  }

  /**
   * A subtask keeps one parent: linking it under another parent moves it; a subtask chain that
   * comes back to its start is refused when the change is saved. (Saved changes stay, so this
   * test has issues of its own: LI-4 to LI-6.)
   */
  @Test
  public void subtaskHasOneParentAndNoCycle() {
    inSession(new _FunctionTypes._void_P1_E0<List<Entity>>() {
      public void invoke(List<Entity> issues) {
        // In link(x, y) the second issue becomes a subtask of the first, as the assertion on
        // "subtask of" below confirms.
        Entity subtask = IssueLinkPrototypeImpl.find("Subtask");
        IssueLinkPrototypeImpl links = (IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(subtask, "IssueLinkPrototype");
        // LI-6 first gets parent LI-4, then LI-5. The second link replaces the first, so LI-4 ends
        // with no subtasks.
        links.link(issues.get(3), issues.get(5), subtask);
        links.link(issues.get(4), issues.get(5), subtask);
        Assert.assertEquals(Arrays.asList(issues.get(4)), list(IssueLinkPrototypeUtil.getLinkedIssuesByRole(issues.get(5), "subtask of")));
        Assert.assertTrue(list(IssueLinkPrototypeUtil.getLinkedIssuesByRole(issues.get(3), "parent for")).isEmpty());
        // Saves LI-6 under LI-5 for good. The session abort does not undo it.
        DnqUtils.getCurrentTransientSession().flush();

        // LI-4 becomes a subtask of LI-6, and LI-5 a subtask of LI-4. Together with the saved link
        // this closes the loop LI-4 → LI-6 → LI-5 → LI-4, following the "subtask of" direction.
        links.link(issues.get(5), issues.get(3), subtask);
        links.link(issues.get(3), issues.get(4), subtask);
        try {
          // link() itself accepts the cycle; the check runs only on flush.
          DnqUtils.getCurrentTransientSession().flush();
          Assert.fail();
        } catch (ConstraintsValidationException e) {
          // The message lists the chain from the issue where it starts back to that same issue.
          Assert.assertTrue(e.getMessage(), e.getMessage().contains("Subtask link cycle detected") && e.getMessage().endsWith("LI-4 \u2192 LI-6 \u2192 LI-5 \u2192 LI-4"));
        }
      }
    });
  }
}
