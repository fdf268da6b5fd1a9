package jetbrains.charisma.teamcity.ui;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;
import jetbrains.buildServer.server.rest.data.Build;
import jetbrains.buildServer.server.rest.data.BuildTypeRef;
import jetbrains.buildServer.server.rest.data.Change;
import jetbrains.buildServer.server.rest.data.ChangeRef;
import jetbrains.buildServer.server.rest.data.Changes;
import jetbrains.buildServer.server.rest.data.FileChange;
import jetbrains.buildServer.server.rest.data.FileChanges;
import jetbrains.buildServer.server.rest.data.Issue;
import jetbrains.buildServer.server.rest.data.IssueUsage;
import jetbrains.buildServer.server.rest.data.IssueUsages;
import jetbrains.charisma.customfields.complex.build.MultiBuildFieldType;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.standalone.Browser;
import jetbrains.charisma.standalone.ProgramServer;
import jetbrains.charisma.teamcity.persistence.TCIntegrationMethods;
import jetbrains.charisma.teamcity.rest.TeamcityRest;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.businessRules.runtime.RuleEngine;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import standins.BuildServerStandIn;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.Scheduler;
import org.springframework.util.MethodInvoker;

/**
 * The build-server settings screen and the scheduled build watcher against the build
 * server stand-in on loopback. The project, its issues and build field are stored raw (the licence
 * refuses new ones); the mapping's maintainer is an imported (banned) user.
 */
public class TeamcityIntegrationSettingsTest {
  private static BuildServerStandIn buildServer;

  @BeforeClass
  public static void start() throws Exception {
    buildServer = new BuildServerStandIn("tc", "secret");
    buildServer.addBuildType("Proj", "Proj", "bt7", "Main");
    buildServer.addBuild(build(10, "10"));
    buildServer.addChange("Proj", change(31, "r31", "fixes TC-1"));
    buildServer.start(0);
    ProgramServer.startWithBeans();
    ((RuleEngine) ServiceLocator.getBean("ruleEngine")).addIgnoreThread();
    IssueImpl.setDuplicatesProcessingEnabled(false);
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity project = DnqUtils.getCurrentTransientSession().newEntity("Project");
        PrimitiveAssociationSemantics.set(project, "name", "Builds", String.class);
        PrimitiveAssociationSemantics.set(project, "shortName", "TC", String.class);
        Entity issue = DnqUtils.getCurrentTransientSession().newEntity("Issue");
        DirectedAssociationSemantics.setToOne(issue, "project", project);
        PrimitiveAssociationSemantics.set(issue, "numberInProject", 1L, Long.class);
        PrimitiveAssociationSemantics.set(issue, "resolved", 1000L, Long.class);
        Entity field = buildType().getProjectCustomField(project, buildType().getPrototype("Fixed in build"));
        DirectedAssociationSemantics.setToOne(field, "bundle", buildType().createBundle("TC builds"));
        UserImpl.constructor("builder", true);
      }
    });
    ((RuleEngine) ServiceLocator.getBean("ruleEngine")).removeIgnoreThread();
  }

  @AfterClass
  public static void stop() {
    buildServer.stop();
  }

  private static MultiBuildFieldType buildType() {
    return (MultiBuildFieldType) ServiceLocator.getBean("multiBuildFieldType");
  }

  private static Build build(long id, String number, String... issues) {
    Build build = new Build();
    build.id = id;
    build.number = number;
    build.status = "SUCCESS";
    build.startDate = "20140101T10" + id + "00+0000";
    build.finishDate = "20140101T11" + id + "00+0000";
    build.buildType = new BuildTypeRef();
    build.buildType.id = "bt7";
    build.relatedIssues = new IssueUsages();
    build.relatedIssues.issueUsage = new ArrayList<IssueUsage>();
    for (String issue : issues) {
      IssueUsage usage = new IssueUsage();
      usage.issue = new Issue();
      usage.issue.id = issue;
      build.relatedIssues.issueUsage.add(usage);
    }
    return build;
  }

  private static Change change(long id, String version, String comment) {
    Change change = new Change();
    change.id = id;
    change.version = version;
    change.displayVersion = version;
    change.username = "dev";
    change.date = "20140101T120000+0000";
    change.comment = comment;
    change.fileChanges = new FileChanges();
    change.fileChanges.files = new ArrayList<FileChange>();
    change.fileChanges.files.add(new FileChange());
    return change;
  }

  /**
   * The administrator adds the server on the settings screen: the connection test reports wrong
   * credentials, then success, and the saved server is listed. The watcher, run by its schedule,
   * then reads the mapped configuration's new successful builds and the project's changes from
   * the server: the build named by the resolved issue goes into the project's build bundle and
   * the issue's "Fixed in build", and the change is linked to the issue its comment names.
   */
  @Test
  public void aServerAddedOnTheScreenIsWatchedBySchedule() throws Exception {
    Browser root = Browser.signIn("root", "root");
    root.open("/teamcityIntegrationSettings");
    Assert.assertTrue(root.event("SmartAdmin.TeamcityIntegrationSettings.ts.addServer:click").contains("Edit TeamCity Server"));
    String refused = testConnection(root, "wrong");
    Assert.assertTrue(refused, refused.contains("401"));
    String connected = testConnection(root, "secret");
    Assert.assertTrue(connected, connected.contains("Connection successful"));
    String saved = root.event("SmartAdmin.TeamcityIntegrationSettings.ts.ets.save:click", form("secret"));
    Assert.assertTrue(saved, saved.contains("Settings updated"));
    Assert.assertTrue(root.open("/teamcityIntegrationSettings").contains(buildServer.getUrl()));

    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity server = QueryOperations.getFirst(QueryOperations.queryGetAll("TeamcityServer"));
        Entity project = jetbrains.charisma.persistent.ProjectImpl.findProject("TC");
        // the fields the project was given stay optional, as its raw issue has no values
        for (Entity field : QueryOperations.query(null, "ProjectCustomField", new LinkEqual("project", project))) {
          PrimitiveAssociationSemantics.set(field, "canBeEmpty", true, Boolean.class);
        }
        Entity mapping = DnqUtils.getCurrentTransientSession().newEntity("TeamcityBuildConfMapping");
        DirectedAssociationSemantics.setToOne(mapping, "server", server);
        DirectedAssociationSemantics.setToOne(mapping, "project", project);
        DirectedAssociationSemantics.setToOne(mapping, "maintainer", UserImpl.findUser("builder"));
        DirectedAssociationSemantics.setToOne(mapping, "buildField", buildType().getProjectCustomField(project, buildType().getPrototype("Fixed in build")));
        PrimitiveAssociationSemantics.set(mapping, "teamcityProjectId", "Proj", String.class);
        PrimitiveAssociationSemantics.set(mapping, "teamcityBuildTypeId", "bt7", String.class);
        PrimitiveAssociationSemantics.set(mapping, "processRelatedIssues", true, Boolean.class);
        PrimitiveAssociationSemantics.set(mapping, "processMatchingIssues", false, Boolean.class);
        PrimitiveAssociationSemantics.set(mapping, "addEachBuild", false, Boolean.class);
        PrimitiveAssociationSemantics.set(mapping, "processRedBuilds", false, Boolean.class);
        PrimitiveAssociationSemantics.set(mapping, "enabled", true, Boolean.class);
      }
    });
    // the first run finds the last build (10), the next one the build made since
    watch();
    Assert.assertEquals(10, lastBuildId());
    buildServer.addBuild(build(11, "11", "TC-1"));
    watch();

    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity issue = IssueImpl.fromId("TC-1");
        List<String> builds = new ArrayList<String>();
        for (Entity build : buildType().getValue(issue, buildType().getPrototype("Fixed in build"))) {
          builds.add(PrimitiveAssociationSemantics.get(build, "name", String.class, null));
        }
        Assert.assertEquals("[11]", builds.toString());
        Entity mapping = QueryOperations.getFirst(QueryOperations.queryGetAll("TeamcityBuildConfMapping"));
        Assert.assertEquals("Main", PrimitiveAssociationSemantics.get(mapping, "teamcityBuildTypeName", String.class, null));
        Entity change = QueryOperations.getFirst(TCIntegrationMethods.getChanges(issue));
        Assert.assertEquals("r31", PrimitiveAssociationSemantics.get(change, "version", String.class, null));
      }
    });
    String bundle = new java.util.Scanner(ProgramServer.get("/rest/admin/customfield/buildBundle/TC%20builds", ProgramServer.ROOT).getInputStream(), "UTF-8").useDelimiter("\\A").next();
    Assert.assertTrue(bundle, bundle.contains(">11<"));
  }

  /**
   * "Test connection" with a timeout out of range only marks the field: the test link is not
   * hidden behind the progress indicator, so the user can test again.
   */
  @Test
  public void aTestRefusedByItsFormKeepsTheTestLink() throws Exception {
    Browser root = Browser.signIn("root", "root");
    root.open("/teamcityIntegrationSettings");
    root.event("SmartAdmin.TeamcityIntegrationSettings.ts.addServer:click");
    String[] form = form("secret");
    form[7] = "0";
    String commands = root.event("SmartAdmin.TeamcityIntegrationSettings.ts.ets.test:click", form);
    Assert.assertTrue(commands, commands.contains("Value should be integer from 1 to"));
    Assert.assertFalse(commands, commands.contains(".addClass(\"hidden\")"));
  }

  /**
   * The connection test of a server whose address is no URL reports an error.
   */
  @Test
  public void testingAServerWithAMalformedAddressReportsAnError() {
    TransientStoreSession session = DnqUtils.beginTransientSession("tc");
    try {
      Entity server = session.newEntity("TeamcityServer");
      PrimitiveAssociationSemantics.set(server, "enabled", true, Boolean.class);
      PrimitiveAssociationSemantics.set(server, "url", "http://build server", String.class);
      PrimitiveAssociationSemantics.set(server, "login", "tc", String.class);
      PrimitiveAssociationSemantics.set(server, "password", "secret", String.class);
      Assert.assertNotNull(TeamcityRest.testSync(server));
    } finally {
      TransientStoreUtil.abort(session);
    }
  }

  /**
   * The client's smoke-test main asks the build server on http://localhost (port 80, its
   * fixed address) with its fixed credentials for build 1 and prints the build's related issues
   * and their changes; it reads the program's settings, so it runs in a transaction on a thread
   * bound to the program's beans.
   */
  @Test
  public void theSmokeTestMainPrintsBuildOne() throws Exception {
    BuildServerStandIn local = new BuildServerStandIn("login", "password");
    Build one = build(1, "1", "TC-1");
    one.relatedIssues.issueUsage.get(0).changes = new Changes();
    ChangeRef change = new ChangeRef();
    change.href = "/app/rest/changes/id:5";
    one.relatedIssues.issueUsage.get(0).changes.changes = Arrays.asList(change);
    local.addBuild(one);
    local.start(80);
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    try {
      System.setOut(new PrintStream(printed, true, "UTF-8"));
      _Txn.run(new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          TeamcityRest.main(new String[0]);
        }
      });
    } finally {
      System.setOut(out);
      local.stop();
    }
    Assert.assertEquals("TC-1\n/app/rest/changes/id:5\n", printed.toString("UTF-8").replace("\r", ""));
  }

  /**
   * Runs the watcher's scheduled job as the scheduler does.
   */
  private static void watch() throws Exception {
    Scheduler scheduler = (Scheduler) ServiceLocator.getBean("quartzScheduler");
    ((MethodInvoker) scheduler.getJobDetail("TeamcityIntegration.watchNewSuccessfulBuild", Scheduler.DEFAULT_GROUP).getJobDataMap().get("methodInvoker")).invoke();
  }

  private static long lastBuildId() {
    return _Txn.eval(new _FunctionTypes._return_P0_E0<Long>() {
      public Long invoke() {
        return PrimitiveAssociationSemantics.get(QueryOperations.getFirst(QueryOperations.queryGetAll("TeamcityBuildConfMapping")), "teamcityLastBuildId", Long.class, null);
      }
    });
  }

  private static String[] form(String password) {
    return new String[]{"SmartAdmin.TeamcityIntegrationSettings.ts.ets.serverUrl", buildServer.getUrl(), "SmartAdmin.TeamcityIntegrationSettings.ts.ets.login", "tc", "SmartAdmin.TeamcityIntegrationSettings.ts.ets.password", password,
        "SmartAdmin.TeamcityIntegrationSettings.ts.ets.socketTimeOut", "30", "SmartAdmin.TeamcityIntegrationSettings.ts.ets.readTimeOut", "30"};
  }

  /**
   * Clicks "Test connection": the test runs in the background and its answer reaches the page
   * with a later event (the page's heart beat).
   */
  private static String testConnection(Browser root, String password) throws Exception {
    String commands = root.event("SmartAdmin.TeamcityIntegrationSettings.ts.ets.test:click", form(password));
    long deadline = System.currentTimeMillis() + 10000;
    while (!commands.contains("addClass(\"err-msg-text\")") && !commands.contains("addClass(\"successful-msg\")") && System.currentTimeMillis() < deadline) {
      Thread.sleep(100);
      commands = root.event("_heart_beat");
    }
    return commands;
  }
}
