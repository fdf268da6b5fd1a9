/*
 * Runs the build mapping's processing directly, with no HTTP, by passing TeamcityRest subclasses
 * that answer the client calls with fixed REST objects and assert the arguments the mapping sends.
 * Class setup starts the program, then, with the rule engine ignoring this thread, stores project
 * TC with issues TC-1 and TC-2, a "Fixed in build" field with bundle "TC builds", a server and one
 * enabled mapping for configuration bt1, and makes the project's fields optional. Each test runs
 * the code under test in one _Txn.run and checks the stored outcome in a second, so the checks
 * read what the first committed.
 */
package jetbrains.charisma.teamcity.persistence;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import jetbrains.buildServer.server.rest.data.Build;
import jetbrains.buildServer.server.rest.data.BuildRef;
import jetbrains.buildServer.server.rest.data.BuildTypeRef;
import jetbrains.buildServer.server.rest.data.Builds;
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
import jetbrains.charisma.standalone.ProgramServer;
import jetbrains.charisma.teamcity.rest.TeamcityRest;
import jetbrains.charisma.teamcity.ui.changes.TeamcityChangeDTO;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.businessRules.runtime.RuleEngine;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A build configuration mapping processing the builds the build server reports: the
 * build data is what the program would read from the server's REST API, handed in through the
 * client's own test hook (no HTTP). The project, its issues, build field and the mapping are
 * stored as an import would (rules off); the maintainer is an imported (banned) user.
 */
public class BuildMappingTest {
  @BeforeClass
  public static void start() throws Exception {
    ProgramServer.startWithBeans();
    ((RuleEngine) ServiceLocator.getBean("ruleEngine")).addIgnoreThread();
    IssueImpl.setDuplicatesProcessingEnabled(false);
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity project = session().newEntity("Project");
        PrimitiveAssociationSemantics.set(project, "name", "Builds", String.class);
        PrimitiveAssociationSemantics.set(project, "shortName", "TC", String.class);
        // The project's short name TC and these numbers are what IssueImpl.fromId resolves as TC-1
        // and TC-2 in the tests.
        for (long number = 1; number <= 2; number++) {
          Entity issue = session().newEntity("Issue");
          DirectedAssociationSemantics.setToOne(issue, "project", project);
          PrimitiveAssociationSemantics.set(issue, "numberInProject", number, Long.class);
          // TC-1 is resolved, TC-2 is not
          if (number == 1) {
            PrimitiveAssociationSemantics.set(issue, "resolved", 1000L, Long.class);
          }
        }
        // Links the "Fixed in build" prototype to the project and gives the resulting field a
        // bundle of its own; the mapping below names this field as its buildField.
        Entity field = buildType().getProjectCustomField(project, buildType().getPrototype("Fixed in build"));
        DirectedAssociationSemantics.setToOne(field, "bundle", buildType().createBundle("TC builds"));
        Entity server = session().newEntity("TeamcityServer");
        // The tests fetch this entity through server(); their clients return it from
        // getTeamcityServer, and the first test expects the created build values to point at it.
        PrimitiveAssociationSemantics.set(server, "url", " http://127.0.0.1:9/ ", String.class);
        PrimitiveAssociationSemantics.set(server, "enabled", true, Boolean.class);
        Entity mapping = session().newEntity("TeamcityBuildConfMapping");
        DirectedAssociationSemantics.setToOne(mapping, "server", server);
        DirectedAssociationSemantics.setToOne(mapping, "project", project);
        DirectedAssociationSemantics.setToOne(mapping, "maintainer", UserImpl.constructor("builder", true));
        DirectedAssociationSemantics.setToOne(mapping, "buildField", field);
        PrimitiveAssociationSemantics.set(mapping, "teamcityBuildTypeId", "bt1", String.class);
        // Only the issues a build lists as related are processed, a build of this configuration is
        // not added again to an issue that already has one, and failed builds are skipped, which
        // is why getBuildsSince must be asked for successful builds only.
        PrimitiveAssociationSemantics.set(mapping, "processRelatedIssues", true, Boolean.class);
        PrimitiveAssociationSemantics.set(mapping, "processMatchingIssues", false, Boolean.class);
        PrimitiveAssociationSemantics.set(mapping, "addEachBuild", false, Boolean.class);
        PrimitiveAssociationSemantics.set(mapping, "processRedBuilds", false, Boolean.class);
        PrimitiveAssociationSemantics.set(mapping, "enabled", true, Boolean.class);
      }
    });
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // the fields the project was given stay optional, as its raw issues have no values
        for (Entity field : QueryOperations.query(null, "ProjectCustomField", new jetbrains.exodus.query.LinkEqual("project", jetbrains.charisma.persistent.ProjectImpl.findProject("TC")))) {
          PrimitiveAssociationSemantics.set(field, "canBeEmpty", true, Boolean.class);
        }
      }
    });
    ((RuleEngine) ServiceLocator.getBean("ruleEngine")).removeIgnoreThread();
  }

  /**
   * Valid only inside a _Txn.run block, where a current transient session exists.
   */
  private static jetbrains.exodus.database.TransientStoreSession session() {
    return jetbrains.teamsys.dnq.runtime.util.DnqUtils.getCurrentTransientSession();
  }

  private static MultiBuildFieldType buildType() {
    return (MultiBuildFieldType) ServiceLocator.getBean("multiBuildFieldType");
  }

  /**
   * Builds the REST object a build server would return for one successful build of bt1, each given
   * issue id becoming one related issue usage. The id is spliced into the start and finish strings
   * right after the hour, so with two-digit ids it fills the minutes: build 11 finishes at 11:11,
   * which is the assembleDate the first test expects on TC-1.
   */
  private static Build build(long id, String number, String... issues) {
    Build build = new Build();
    build.id = id;
    build.number = number;
    build.status = "SUCCESS";
    build.startDate = "20140101T10" + id + "00+0000";
    build.finishDate = "20140101T11" + id + "00+0000";
    build.buildType = new BuildTypeRef();
    build.buildType.id = "bt1";
    build.buildType.name = "Main";
    build.relatedIssues = new IssueUsages();
    build.relatedIssues.issueUsage = new ArrayList<IssueUsage>();
    for (String issueId : issues) {
      IssueUsage usage = new IssueUsage();
      usage.issue = new Issue();
      usage.issue.id = issueId;
      build.relatedIssues.issueUsage.add(usage);
    }
    return build;
  }

  /**
   * A new mapping starts with no known build, so the server's last build (10) is looked up first;
   * then the server reports builds 11 and 12 (newest first) after it; the
   * issues each build names that are resolved and of the mapping's project get the build in the
   * build field (by build number, with the build's finish time and configuration), a later build
   * of the same configuration is not added again, and the mapping remembers the newest build.
   */
  @Test
  public void newBuildsFillTheBuildFieldOfResolvedIssues() throws Exception {
    final Entity server = server();
    final Build last = build(10, "10");
    // Listed newest first as the server would: 12 names only TC-1; 11 names TC-1, unresolved TC-2
    // and NOPE-1 of another project.
    final List<Build> since = Arrays.asList(build(12, "12", "TC-1"), build(11, "11", "TC-1", "TC-2", "NOPE-1"));
    // The subclass is created only while the thread is named TEST_THREAD; finally puts the old
    // name back even if construction throws, so processBuilds and later tests run under the usual
    // name.
    String name = Thread.currentThread().getName();
    Thread.currentThread().setName("TEST_THREAD");
    final TeamcityRest rest;
    try {
      rest = new TeamcityRest() {
        // First call: with no last build stored the mapping asks with -1, and the answer holds
        // only the ref of build 10, the server's latest.
        public Builds getBuildsRefsSince(String buildTypeId, boolean successOnly, long sinceBuildId) {
          Assert.assertEquals("bt1", buildTypeId);
          Assert.assertEquals(-1L, sinceBuildId);
          Builds builds = new Builds();
          BuildRef ref = new BuildRef();
          ref.id = 10;
          builds.builds = Arrays.asList(ref);
          return builds;
        }

        // Second call fetches the full build 10 for that ref.
        public Build getBuild(BuildRef ref) {
          Assert.assertEquals(10L, ref.id);
          return last;
        }

        // Third call asks for bt1's builds after 10; successfulOnly must be true because the
        // mapping skips red builds.
        public List<Build> getBuildsSince(String buildTypeId, long sinceBuild, boolean successfulOnly) {
          Assert.assertEquals("bt1", buildTypeId);
          Assert.assertEquals(10L, sinceBuild);
          Assert.assertTrue(successfulOnly);
          return since;
        }

        public Entity getTeamcityServer() {
          return server;
        }
      };
    } finally {
      Thread.currentThread().setName(name);
    }
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Only one mapping exists, so getFirst finds it; processBuilds lives on the persistent
        // class instance, not on the entity.
        Entity mapping = QueryOperations.getFirst(QueryOperations.queryGetAll("TeamcityBuildConfMapping"));
        ((TeamcityBuildConfMappingImpl) jetbrains.teamsys.dnq.runtime.util.DnqUtils.getPersistentClassInstance(mapping, "TeamcityBuildConfMapping")).processBuilds(rest, mapping);
      }
    });
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity prototype = buildType().getPrototype("Fixed in build");
        List<String> builds = new ArrayList<String>();
        // Each build value on TC-1 is checked for its name, the finish time of build 11, and the
        // configuration, build id and server recorded in TeamcityBuild.
        for (Entity build : buildType().getValue(IssueImpl.fromId("TC-1"), prototype)) {
          builds.add(PrimitiveAssociationSemantics.get(build, "name", String.class, null));
          Assert.assertEquals(TeamcityRest.toDatetime("20140101T111100+0000"), PrimitiveAssociationSemantics.get(build, "assembleDate", Long.class, null));
          Assert.assertEquals("bt1", TeamcityBuild.get(build).getBuildTypeId());
          Assert.assertEquals("11", TeamcityBuild.get(build).getBuildId());
          Assert.assertEquals(server, TeamcityBuild.get(build).getServer());
        }
        // Trace: build 11 puts "11" on TC-1, passing over TC-2 (unresolved) and NOPE-1 (other
        // project); build 12 names TC-1 again, but a build of bt1 is already there, so the list
        // holds "11" alone.
        Assert.assertEquals(Arrays.asList("11"), builds);
        Assert.assertTrue(QueryOperations.isEmpty(buildType().getValue(IssueImpl.fromId("TC-2"), prototype)));
        Entity mapping = QueryOperations.getFirst(QueryOperations.queryGetAll("TeamcityBuildConfMapping"));
        // The newest reported build, 12, is remembered by id and number although it added nothing.
        Assert.assertEquals(Long.valueOf(12), PrimitiveAssociationSemantics.get(mapping, "teamcityLastBuildId", Long.class, null));
        Assert.assertEquals("12", PrimitiveAssociationSemantics.get(mapping, "teamcityLastBuildNumber", String.class, null));
      }
    });
  }

  /**
   * Builds a REST change by user dev at a fixed time, with version doubling as display version and
   * files empty file entries, so the file count is the one compared when telling changes apart.
   */
  private static Change change(long id, String version, int files, String comment) {
    Change change = new Change();
    change.id = id;
    change.version = version;
    change.displayVersion = version;
    change.username = "dev";
    change.date = "20140101T120000+0000";
    change.comment = comment;
    change.fileChanges = new FileChanges();
    change.fileChanges.files = new ArrayList<FileChange>();
    for (int i = 0; i < files; i++) {
      change.fileChanges.files.add(new FileChange());
    }
    return change;
  }

  /**
   * The VCS changes the server reports since the mapping's last change are linked to the issues of
   * the mapping's project their comments name, once: the same change again, or another one with
   * the same short revision, file count and comment, is not linked twice, while one with the same
   * revision and another comment is. A command for the issue in the comment ("#TC-2 ...") of an
   * author the server gives no user for is not run but recorded as failed over the command's text.
   * The mapping remembers the newest change.
   */
  @Test
  public void changesAreLinkedToTheIssuesTheirCommentsName() throws Exception {
    final Entity server = server();
    // Insertion order keeps values() newest first, as the server lists them; the id key serves
    // getChange.
    final Map<Long, Change> changes = new LinkedHashMap<Long, Change>();
    // newest first, as the server lists them
    for (Change change : new Change[]{change(25, "abcdef0123456789", 1, "TC-1 again"), change(24, "abcdef0123456789", 1, "TC-1 again"),
        change(23, "r7", 2, "TC-1 other"), change(22, "r7", 2, "fixes TC-1"), change(21, "r7", 2, "fixes TC-1"),
        change(20, "r5", 1, "Fix for NOPE-1 and TC-1\n#TC-2 State Fixed")}) {
      changes.put(change.id, change);
    }
    String name = Thread.currentThread().getName();
    Thread.currentThread().setName("TEST_THREAD");
    final TeamcityRest rest;
    try {
      rest = new TeamcityRest() {
        // No last change is stored yet, so the mapping asks from -1; the callback gets the whole
        // list twice.
        public void getChangesSince(String projectId, long sinceChange, _FunctionTypes._void_P1_E0<? super Changes> callback) {
          Assert.assertEquals(-1L, sinceChange);
          Changes list = new Changes();
          // The Change objects are passed as the refs themselves, so getChange finds them by
          // ref.id.
          list.changes = new ArrayList<ChangeRef>(changes.values());
          callback.invoke(list);
          // the same batch again links nothing new
          callback.invoke(list);
        }

        public Change getChange(ChangeRef ref) {
          return changes.get(ref.id);
        }

        public Entity getTeamcityServer() {
          return server;
        }
      };
    } finally {
      Thread.currentThread().setName(name);
    }
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity mapping = QueryOperations.getFirst(QueryOperations.queryGetAll("TeamcityBuildConfMapping"));
        ((TeamcityBuildConfMappingImpl) jetbrains.teamsys.dnq.runtime.util.DnqUtils.getPersistentClassInstance(mapping, "TeamcityBuildConfMapping")).processChanges(rest, mapping);
      }
    });
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Trace: 24 links and 25 (same revision, one file, same comment) does not; 21 links and
        // its twin 22 does not, while 23 (same r7, other comment) does; 20 names TC-1, NOPE-1 of
        // another project and TC-2 through its command, so TC-2 gets 20 alone.
        Assert.assertEquals(Arrays.asList(20L, 21L, 23L, 24L), ids("TC-1"));
        Assert.assertEquals(Arrays.asList(20L), ids("TC-2"));
        Entity linked = QueryOperations.getFirst(TCIntegrationMethods.getChanges(IssueImpl.fromId("TC-2")));
        TeamcityChangeImpl changes = (TeamcityChangeImpl) jetbrains.teamsys.dnq.runtime.util.DnqUtils.getPersistentClassInstance(linked, "TeamcityChange");
        Assert.assertEquals("r5", PrimitiveAssociationSemantics.get(linked, "version", String.class, null));
        Assert.assertEquals(Integer.valueOf(1), PrimitiveAssociationSemantics.get(linked, "files", Integer.class, null));
        // Though the change has username dev, the server gives no user for it, and the link stores
        // that as the reason.
        Assert.assertEquals(Byte.valueOf(TeamcityChangeImpl.NO_USER_INFO_PROVIDED_BY_TEAMCITY), PrimitiveAssociationSemantics.get(linked, "userNotFoundReason", Byte.class, null));
        CommandExecutionInfo info = changes.getCommandExecutionInfos(linked).iterator().next();
        Assert.assertTrue(info.getIsError());
        String comment = "Fix for NOPE-1 and TC-1\n#TC-2 State Fixed";
        // Start and end are offsets into the comment; they cover the command text after "#TC-2 ",
        // recorded as an error because no user could run it.
        Assert.assertEquals("State Fixed", comment.substring(info.getStart(), info.getEnd()));
        Entity first = QueryOperations.getFirst(TCIntegrationMethods.getChanges(IssueImpl.fromId("TC-1")));
        Assert.assertFalse(((TeamcityChangeImpl) jetbrains.teamsys.dnq.runtime.util.DnqUtils.getPersistentClassInstance(first, "TeamcityChange")).hasCommands(first));
        Entity mapping = QueryOperations.getFirst(QueryOperations.queryGetAll("TeamcityBuildConfMapping"));
        // The newest change, 25, is remembered though it linked nothing.
        Assert.assertEquals(Long.valueOf(25), PrimitiveAssociationSemantics.get(mapping, "teamcityLastChangeId", Long.class, null));
      }
    });
  }

  /**
   * The changes the issue's changes tab finds on the server between two times, for a mapped build
   * configuration whose changes come in pages (newest first): those from the start time on, up to
   * the end time, across the pages.
   */
  @Test
  public void theChangesTabFindsTheChangesBetweenTwoTimes() throws Exception {
    final Entity server = server();
    final Map<Long, Change> changes = new LinkedHashMap<Long, Change>();
    // Changes 101 to 106, one file each; change 100 + n is dated hour n of the same day, so 103 is
    // at 03:00.
    for (long id = 1; id <= 6; id++) {
      Change change = change(100 + id, "v" + id, 1, "work");
      change.date = "20140102T0" + id + "0000+0000";
      changes.put(change.id, change);
    }
    String name = Thread.currentThread().getName();
    Thread.currentThread().setName("TEST_THREAD");
    try {
      final TeamcityRest rest = new TeamcityRest() {
        // Pages of three refs, newest first: start 0 gives 103, 102, 101, start 3 gives 106, 105,
        // 104, and from start 6 on the page is empty; a sinceChange above 100 moves the window
        // past that change.
        public Changes getChangesSince(long sinceChange, long start, String projectId, String buildType) {
          Assert.assertEquals("bt1", buildType);
          // the server lists the changes after sinceChange (ids 101 to 106 here)
          start += Math.max(0, sinceChange - 100);
          Changes page = new Changes();
          page.changes = new ArrayList<ChangeRef>();
          for (long id = start + 3; id > start && start < 6; id--) {
            page.changes.add(changes.get(100 + id));
          }
          return page;
        }

        public Change getChange(long id) {
          return changes.get(id);
        }

        public Change getChange(ChangeRef ref) {
          return changes.get(ref.id);
        }

        public Entity getTeamcityServer() {
          return server;
        }
      };
      // Code that builds its own client, such as the changes lookup below, gets this instance; the
      // factory is cleared in finally so it does not reach later tests.
      TeamcityRest.setFactory(new _FunctionTypes._return_P0_E0<TeamcityRest>() {
        public TeamcityRest invoke() {
          return rest;
        }
      });
      _Txn.run(new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          // The lookup runs with builder as the temporary server principal, unset in finally so
          // the thread does not keep it.
          PrincipalManager principals = (PrincipalManager) ServiceLocator.getBean("principalManager");
          principals.setTemporaryServerPrincipal(UserImpl.findUser("builder"));
          try {
            List<Long> found = new ArrayList<Long>();
            // Window 02:00 to 04:30: 101 falls before it and 105 and 106 after it, leaving 102 to
            // 104; the ids are sorted because only the set is checked.
            for (TeamcityChangeDTO change : TCIntegrationMethods.getChanges(IssueImpl.fromId("TC-1"), new ArrayList<TeamcityChangeDTO>(), TeamcityRest.toDatetime("20140102T020000+0000"), TeamcityRest.toDatetime("20140102T043000+0000"), null)) {
              found.add(change.id);
            }
            java.util.Collections.sort(found);
            Assert.assertEquals(Arrays.asList(102L, 103L, 104L), found);
          } finally {
            principals.unsetTemporaryServerPrincipal();
          }
        }
      });
    } finally {
      TeamcityRest.setFactory(null);
      Thread.currentThread().setName(name);
    }
  }

  /**
   * Sorted so the assertions do not depend on the order links come back in.
   */
  private static List<Long> ids(String issue) {
    List<Long> ids = new ArrayList<Long>();
    for (Entity change : TCIntegrationMethods.getChanges(IssueImpl.fromId(issue))) {
      ids.add(PrimitiveAssociationSemantics.get(change, "id", Long.class, null));
    }
    java.util.Collections.sort(ids);
    return ids;
  }

  /**
   * Reads the single server in its own transaction; the one-element array carries the entity out
   * of the anonymous class, which cannot assign a local.
   */
  private static Entity server() {
    final Entity[] result = new Entity[1];
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        result[0] = QueryOperations.getFirst(QueryOperations.queryGetAll("TeamcityServer"));
      }
    });
    return result[0];
  }
}
