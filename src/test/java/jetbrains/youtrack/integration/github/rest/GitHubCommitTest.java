/*
 * Starts a GitHub API server object for owner octo and repository demo and points the
 * jetbrains.youtrack.githubApiUrl setting at it before the program starts. It then commits project
 * GH with one raw issue, GH-1, and makes the project's custom fields optional. The tests connect a
 * repository and check that GitHub gets a hook and that a push becomes a comment on GH-1. They
 * also check the checkCommit redirects for known and unknown commits and the validation a
 * repository must pass before it is stored.
 */
package jetbrains.youtrack.integration.github.rest;

import java.net.HttpURLConnection;
import java.util.Scanner;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.standalone.ProgramServer;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.businessRules.runtime.RuleEngine;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.integration.github.persistence.GithubRepoImpl;

import com.fasterxml.jackson.databind.JsonNode;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import jetbrains.charisma.standalone.Browser;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import standins.GitHubStandIn;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The GitHub integration against a GitHub stand-in: the commit check a commit link of an
 * issue leads to, the rules a repository linked to a project must pass before its hook is made on
 * GitHub, and a push the hook delivers.
 */
public class GitHubCommitTest {
  /**
   * Shared by all tests; it is started in start and stopped in stop.
   */
  private static GitHubStandIn github;

  @BeforeClass
  public static void start() throws Exception {
    // The owner and token it is built with are the same ones the connected repository is given
    // later, so the hook request is made with matching credentials.
    github = new GitHubStandIn("octo", "t0ken");
    github.addRepository("octo", "demo");
    github.start(0);
    // Set before startWithBeans, so the value is already in place while the program starts.
    System.setProperty("jetbrains.youtrack.githubApiUrl", github.getUrl());
    ProgramServer.startWithBeans();
    ((RuleEngine) ServiceLocator.getBean("ruleEngine")).addIgnoreThread();
    IssueImpl.setDuplicatesProcessingEnabled(false);
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity project = DnqUtils.getCurrentTransientSession().newEntity("Project");
        PrimitiveAssociationSemantics.set(project, "name", "Hub", String.class);
        PrimitiveAssociationSemantics.set(project, "shortName", "GH", String.class);
        Entity issue = DnqUtils.getCurrentTransientSession().newEntity("Issue");
        DirectedAssociationSemantics.setToOne(issue, "project", project);
        // Number 1 in project GH is what makes the id GH-1 that the tests use. Votes and reporter
        // are set by hand because the issue is a raw entity.
        PrimitiveAssociationSemantics.set(issue, "numberInProject", 1L, Long.class);
        PrimitiveAssociationSemantics.set(issue, "votes", 0, Integer.class);
        DirectedAssociationSemantics.setToOne(issue, "reporter", UserImpl.findUser("root"));
      }
    });
    // Runs after the first transaction has committed, so the query sees the fields linked to
    // project GH.
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // the fields the project was given stay optional, as its raw issue has no values
        for (Entity field : QueryOperations.query(null, "ProjectCustomField", new jetbrains.exodus.query.LinkEqual("project", ProjectImpl.findProject("GH")))) {
          PrimitiveAssociationSemantics.set(field, "canBeEmpty", true, Boolean.class);
        }
      }
    });
    ((RuleEngine) ServiceLocator.getBean("ruleEngine")).removeIgnoreThread();
  }

  @AfterClass
  public static void stop() {
    // Stops the server started in start, after all tests in the class.
    github.stop();
  }

  /**
   * Against a GitHub stand-in (the setting jetbrains.youtrack.githubApiUrl names it): a
   * repository connected to the project, as its dialog stores it, gets the tracker's hook on
   * GitHub, naming the tracker's address and an API key of the administrator who connected it. A
   * push whose commit message names the issue is delivered by the hook as a comment on the issue,
   * whose commit link leads to the commit on GitHub; an unknown commit to the commit-not-found page.
   */
  @Test
  public void aPushToAConnectedRepositoryReachesTheIssuesItNames() throws Exception {
    Browser root = Browser.signIn("root", "root");
    // root's first page keeps the tracker's address, which the hook names
    Assert.assertEquals(302, root.get("/rootGo").getResponseCode());
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        PrincipalManager principals = (PrincipalManager) ServiceLocator.getBean("principalManager");
        // The repository is created and flushed as root; the finally block clears the principal
        // even if the flush throws.
        principals.setTemporaryServerPrincipal(UserImpl.findUser("root"));
        try {
          Entity repo = GithubRepoImpl.constructor(ProjectImpl.findProject("GH"));
          PrimitiveAssociationSemantics.set(repo, "repoName", "demo", String.class);
          PrimitiveAssociationSemantics.set(repo, "repoOwnerName", "octo", String.class);
          PrimitiveAssociationSemantics.set(repo, "oauthToken", "t0ken", String.class);
          PrimitiveAssociationSemantics.set(repo, "isHookActive", true, Boolean.class);
          PrimitiveAssociationSemantics.set(repo, "processDistinct", false, Boolean.class);
          // The hook id starts at 0 before the flush, and the active flag asks for a hook to be
          // made.
          PrimitiveAssociationSemantics.set(repo, "hookId", 0, Integer.class);
          // The flush runs the save inside this transaction, so the hook already exists on the
          // GitHub server when it is read below.
          DnqUtils.getCurrentTransientSession().flush();
        } finally {
          principals.unsetTemporaryServerPrincipal();
        }
      }
    });
    JsonNode hook = github.getHooks("octo", "demo").get(0);
    Assert.assertEquals("youtrack", hook.path("name").asText());
    // The base_url must be the loopback address with the port the program is serving on.
    Assert.assertEquals("http://127.0.0.1:" + ProgramServer.port(), hook.path("config").path("base_url").asText());

    // Pushes one commit with sha abc123, whose message starts with the issue id GH-1.
    github.push("octo", "demo", new String[]{"abc123"}, new String[]{"GH-1 printer fixed"});
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The first comment of GH-1 must carry the commit message, and its author must be root,
        // the user who connected the repository.
        Entity comment = QueryOperations.getFirst(AssociationSemantics.getToMany(IssueImpl.fromId("GH-1"), "comments"));
        Assert.assertTrue(PrimitiveAssociationSemantics.getBlobAsString(comment, "text").startsWith("GH-1 printer fixed"));
        Assert.assertEquals(UserImpl.findUser("root"), AssociationSemantics.getToOne(comment, "author"));
      }
    });
    HttpURLConnection found = ProgramServer.get("/rest/gitHub/checkCommit?issueId=GH-1&sha=abc123");
    // A known commit answers 302, pointing at the commit on GitHub by owner, name and sha.
    Assert.assertEquals(302, found.getResponseCode());
    Assert.assertEquals("http://github.com/octo/demo/commit/abc123", found.getHeaderField("Location"));
    HttpURLConnection unknown = ProgramServer.get("/rest/gitHub/checkCommit?issueId=GH-1&sha=fff000");
    // An unknown sha answers 303, pointing to the commit-not-found page with the same issueId and
    // sha.
    Assert.assertEquals(303, unknown.getResponseCode());
    Assert.assertEquals("/commitNotFound?issueId=GH-1&sha=fff000", unknown.getHeaderField("Location"));
  }

  /**
   * A commit of an issue whose project has no repository is not found: the check sends the
   * browser to the commit-not-found page with the issue and commit, and the page, anonymous,
   * explains it for the issue's project.
   */
  @Test
  public void aCommitOfAProjectWithoutRepositoriesIsNotFound() throws Exception {
    HttpURLConnection check = ProgramServer.get("/rest/gitHub/checkCommit?issueId=GH-1&sha=0123abc");
    Assert.assertEquals(303, check.getResponseCode());
    Assert.assertEquals("/commitNotFound?issueId=GH-1&sha=0123abc", check.getHeaderField("Location"));
    // Follows the relative Location as given, with no signed-in browser, so the page is fetched
    // anonymously.
    HttpURLConnection page = ProgramServer.get(check.getHeaderField("Location"));
    Assert.assertEquals(200, page.getResponseCode());
    // The \A delimiter matches only at the start of input, so next returns the whole response body
    // as one string.
    String html = new Scanner(page.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    Assert.assertTrue(html.contains("No github commit found"));
    Assert.assertTrue(html.contains("errorPage__back"));
  }

  /**
   * A repository must name its repository and owner, and its committers group (all users here)
   * may not hold two users with one email, as commit authors are matched by email (checked before
   * GitHub is asked for the hook); one that passes still needs GitHub credentials for its hook,
   * else it is not stored. Its commits are addressed on GitHub by owner and name.
   */
  @Test
  public void aRepositoryNeedsNameOwnerAndCredentials() {
    // Checks run in this order: name, owner, duplicate committer emails, and only then the token.
    // Each call changes one input, so each stops at the next check in line.
    Assert.assertTrue(save(null, "octo", null, false).endsWith("Repository is not selected"));
    Assert.assertTrue(save("demo", null, null, false).endsWith("Repository owner is not selected"));
    Assert.assertTrue(save("demo", "octo", null, true).contains("committers group has users with duplicate emails"));
    Assert.assertEquals("Can t login with empty oauth token", save("demo", "octo", null, false));
    // With a sha, save returns the commit URL before any flush, so no check runs and no hook is
    // asked for.
    Assert.assertEquals("http://github.com/octo/demo/commit/0123abc", save("demo", "octo", "0123abc", false));
  }

  /**
   * Stores a repository of the project as its settings dialog does (with twins: and two users of
   * one email); returns the error that stops the save, or (with a sha, unsaved) the repository's
   * URL for the commit.
   */
  private static String save(String name, String owner, String sha, boolean twins) {
    // The session is always aborted, so the twin users and the repository never persist and each
    // call starts from the committed setup.
    TransientStoreSession session = DnqUtils.beginTransientSession("repo");
    try {
      // Runs only when twins is true, creating twin0 and twin1 with the same email.
      for (int i = 0; twins && i < 2; i++) {
        PrimitiveAssociationSemantics.set(UserImpl.constructor("twin" + i, true), "email", "twin@example.invalid", String.class);
      }
      Entity repo = GithubRepoImpl.constructor(ProjectImpl.findProject("GH"));
      PrimitiveAssociationSemantics.set(repo, "repoName", name, String.class);
      PrimitiveAssociationSemantics.set(repo, "repoOwnerName", owner, String.class);
      PrimitiveAssociationSemantics.set(repo, "isHookActive", false, Boolean.class);
      PrimitiveAssociationSemantics.set(repo, "processDistinct", false, Boolean.class);
      PrimitiveAssociationSemantics.set(repo, "hookId", 0, Integer.class);
      if (sha != null) {
        return ((GithubRepoImpl) DnqUtils.getPersistentClassInstance(repo, "GithubRepo")).getUrlString(sha, repo);
      }
      // The flush runs the repository checks, and any failure is thrown as a RuntimeException.
      session.flush();
      return null;
    } catch (RuntimeException e) {
      return e.getMessage();
    } finally {
      TransientStoreUtil.abort(session);
    }
  }
}
