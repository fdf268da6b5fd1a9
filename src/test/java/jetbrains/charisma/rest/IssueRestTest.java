package jetbrains.charisma.rest;

import java.util.List;

import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.persistent.RawIssues;
import jetbrains.charisma.service.IssueVersionsService;
import jetbrains.charisma.standalone.ProgramServer;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.teamsys.dnq.runtime.txn._Txn;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The REST API over HTTP as its clients use it (and the attachment downloads), signed in as
 * root through /rest/user/login and its cookie or with basic credentials, on project RS whose
 * issues RS-1..RS-6 are stored raw (the licence refuses new issues, shown once). Each test
 * works on issues of its own.
 */
public class IssueRestTest {
  private static RestClient root;

  @BeforeClass
  public static void start() throws Exception {
    ProgramServer.startWithBeans();
    RawIssues.store("Rest", "RS", "Crash on start", "Slow search", "Old report", "Broken upload", "Wrong link", "Unclear text");
    root = RestClient.signIn("root", "root");
  }

  private static void assertContains(String text, String... parts) {
    for (String part : parts) {
      Assert.assertTrue(part + " in " + text, text.contains(part));
    }
  }

  /**
   * An issue in XML and JSON, the issues of a project by filter with paging, the issue search
   * with the fields asked for, and the history and changes of an issue after a change.
   */
  @Test
  public void issuesAreReadAndSearched() throws Exception {
    assertContains(root.get("/rest/issue/RS-1"), "<issue id=\"RS-1\"", "name=\"summary\"><value>Crash on start</value>", "name=\"Priority\"><value>Normal</value>");
    assertContains(root.get("/rest/issue/RS-1", "application/json"), "{\"id\":\"RS-1\"", "{\"name\":\"summary\",\"value\":\"Crash on start\"}");
    String page = root.get("/rest/issue/byproject/RS?filter=" + RestClient.enc("#Unresolved") + "&after=1&max=1");
    assertContains(page, "<issue id=\"RS-2\"");
    Assert.assertFalse(page, page.contains("RS-1\"") || page.contains("RS-3\""));
    String found = root.get("/rest/issue?filter=" + RestClient.enc("project: Rest RS-2") + "&with=summary");
    assertContains(found, "<issue id=\"RS-2\"", "<value>Slow search</value>");
    Assert.assertFalse(found, found.contains("RS-1\"") || found.contains("name=\"Priority\""));
    Assert.assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><int>6</int>", root.get("/rest/issue/count?filter=" + RestClient.enc("project: RS")));

    root.call("POST", "/rest/issue/RS-2?summary=" + RestClient.enc("Slow search again"), null, null);
    Assert.assertEquals(200, root.status);
    assertContains(root.get("/rest/issue/RS-2/history"), "<value>Slow search</value>");
    // the change merges with the issue's creation (same moment), which the changes leave out
    assertContains(root.get("/rest/issue/RS-2/changes"), "<changes><issue id=\"RS-2\"", "<value>Slow search again</value>");
  }

  /**
   * A new issue is refused by the licence; a stored issue's summary is updated, a command
   * with a comment is applied and read back, and a deleted issue is not found.
   */
  @Test
  public void issuesAreUpdatedByCommandsAndDeleted() throws Exception {
    Assert.assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><error>Can t create issue due to license restrictions issues limit exceeded</error>", root.call("PUT", "/rest/issue?project=RS&summary=New", null, null));
    Assert.assertEquals(400, root.status);

    RestClient basic = RestClient.basic(ProgramServer.ROOT);
    basic.call("POST", "/rest/issue/RS-3?summary=" + RestClient.enc("Old report, checked") + "&description=" + RestClient.enc("Seen in 2.0"), null, null);
    Assert.assertEquals(200, basic.status);
    basic.call("POST", "/rest/issue/RS-3/execute?command=" + RestClient.enc("Priority Critical State Open") + "&comment=" + RestClient.enc("Needs a look"), null, null);
    Assert.assertEquals(200, basic.status);
    assertContains(basic.get("/rest/issue/RS-3"), "<value>Old report, checked</value>", "name=\"description\"><value>Seen in 2.0</value>", "name=\"Priority\"><value>Critical</value>", "name=\"State\"><value>Open</value>", "text=\"Needs a look\"");
    assertContains(basic.call("POST", "/rest/issue/RS-3/execute?command=" + RestClient.enc("Priority Urgentest"), null, null), "<error>");
    Assert.assertEquals(400, basic.status);

    basic.call("DELETE", "/rest/issue/RS-6", null, null);
    Assert.assertEquals(200, basic.status);
    assertContains(basic.call("GET", "/rest/issue/RS-6", null, null), "<error>Issue not found.</error>");
    Assert.assertEquals(404, basic.status);
  }

  /**
   * A file uploaded to an issue is listed; a comment is added, edited and listed; a link made
   * by a command is listed; the user who stars an issue watches it.
   */
  @Test
  public void attachmentsCommentsLinksAndWatchers() throws Exception {
    root.upload("/rest/issue/RS-4/attachment", "trace.txt", "boom".getBytes("UTF-8"), "application/json");
    Assert.assertEquals(201, root.status);
    assertContains(root.get("/rest/issue/RS-4/attachment"), "name=\"trace.txt\"", "authorLogin=\"root\"");

    root.call("POST", "/rest/issue/RS-4/execute?comment=" + RestClient.enc("First look"), null, null);
    String comments = root.get("/rest/issue/RS-4/comment");
    String id = comments.replaceAll("(?s).*<comment id=\"([^\"]+)\".*", "$1");
    root.call("PUT", "/rest/issue/RS-4/comment/" + id, "application/xml", "<comment text=\"Second look\"/>".getBytes("UTF-8"));
    Assert.assertEquals(200, root.status);
    assertContains(root.get("/rest/issue/RS-4/comment/" + id), "text=\"Second look\"", "author=\"root\"");

    root.call("POST", "/rest/issue/RS-5/execute?command=" + RestClient.enc("relates to RS-4"), null, null);
    Assert.assertEquals(200, root.status);
    assertContains(root.get("/rest/issue/RS-5/link"), "typeName=\"Relates\" target=\"RS-4\" source=\"RS-5\"");

    Assert.assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><watchers/>", root.get("/rest/issue/RS-5/watcher"));
    root.call("POST", "/rest/issue/RS-5/execute?command=" + RestClient.enc("tag Star"), null, null);
    assertContains(root.get("/rest/issue/RS-5/watcher"), "<user login=\"root\" fullName=\"root\"/>");
  }

  /**
   * The projects, one project with its issues, the reference data of the fields, the filter
   * fields and the issue folders.
   */
  @Test
  public void projectsAndTheirReferenceData() throws Exception {
    assertContains(root.get("/rest/project/all"), "<project name=\"Rest\" shortName=\"RS\"");
    assertContains(root.get("/rest/project/allShort"), "<project name=\"Rest\" shortName=\"RS\"/>");
    assertContains(root.get("/rest/project/byname/RS"), "<sub value=\"No subsystem\"/>");
    assertContains(root.get("/rest/project/issues/RS?max=1"), "summary=\"Crash on start\"", "priority=\"3\"");
    assertContains(root.get("/rest/project/priorities"), "<priority priority=\"1\" name=\"Critical\"/>");
    assertContains(root.get("/rest/project/states"), "<state name=\"Fixed\" resolved=\"true\"/>");
    assertContains(root.get("/rest/project/types"), "<type name=\"Bug\"/>");
    assertContains(root.get("/rest/project/resolutions"), "<resolution name=\"Duplicate\"/>");
    assertContains(root.get("/rest/filterFields", "application/json"), "{\"id\":\"project\",\"name\":\"project\"");
    assertContains(root.get("/rest/issuesFolder"), "<issueFolder name=\"Rest\" presentation=\"Rest\" fqFolderId=\"RS\" query=\"project: Rest\">");
  }

  /**
   * The current user (guest without credentials), a user's saved searches, and a saved search
   * (its query then changed) and a tag made, listed and deleted.
   */
  @Test
  public void currentUserSavedSearchesAndTags() throws Exception {
    assertContains(root.get("/rest/user/current"), "<user login=\"root\" fullName=\"root\"/>");
    assertContains(RestClient.anonymous().get("/rest/user/current"), "<user login=\"guest\"");
    assertContains(root.get("/rest/user/root/filter"), "<query name=\"Reported by me\" query=\"by: me\"/>");

    root.call("PUT", "/rest/user/search/Mine?q=" + RestClient.enc("project: RS #Unresolved"), null, null);
    Assert.assertEquals(201, root.status);
    assertContains(root.get("/rest/user/search/Mine"), "<search name=\"Mine\"", ">project: RS #Unresolved</search>");
    root.call("POST", "/rest/user/search/Mine?q=" + RestClient.enc("project: RS #Resolved"), null, null);
    assertContains(root.get("/rest/user/search/Mine"), ">project: RS #Resolved</search>");
    root.call("DELETE", "/rest/user/search/Mine", null, null);
    Assert.assertFalse(root.get("/rest/user/search").contains("\"Mine\""));

    root.call("PUT", "/rest/user/tag/later", null, null);
    Assert.assertEquals(201, root.status);
    assertContains(root.get("/rest/user/tag"), "<search name=\"later\" untagOnResolve=\"false\"/>");
    root.call("DELETE", "/rest/user/tag/later", null, null);
    Assert.assertFalse(root.get("/rest/user/tag").contains("\"later\""));
  }

  /**
   * The command and search suggestions and underlines the web UI asks for, and a profile
   * flag of the user.
   */
  @Test
  public void internalApiOfTheWebUi() throws Exception {
    String command = root.get("/rest/command/underlineAndSuggest?issueIds=0&command=Prio&caret=4");
    assertContains(command, "<underline query=\"Prio\">", "<option>Priority</option><description>change Priority</description>");
    String search = root.get("/rest/search/underlineAndSuggest?query=" + RestClient.enc("project: Re") + "&caret=11");
    assertContains(search, "<underline query=\"project: Re\">", "<option>Rest</option>");
    root.call("PUT", "/rest/userInternal/profile/useNew/issues", null, null);
    Assert.assertEquals(200, root.status);
    Assert.assertEquals("true", root.get("/rest/userInternal/profile/useNew/issues"));
  }

  /**
   * The versions a new issue is given, listed with a space after each comma, are the project's
   * versions of those names (a new issue itself stops at the licence).
   */
  @Test
  public void versionsListedWithSpacesAreFound() throws Exception {
    root.call("PUT", "/rest/admin/project/RS/version/1.0", null, null);
    root.call("PUT", "/rest/admin/project/RS/version/2.0", null, null);
    Assert.assertEquals(201, root.status);
    final List<?>[] versions = new List<?>[1];
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        versions[0] = RestUtil.parseVersion(IssueVersionsService.getAffectedVersions(ProjectImpl.findProject("RS")), "1.0, 2.0");
      }
    });
    Assert.assertEquals(2, versions[0].size());
  }

  /**
   * An issue's attachment downloads as it was uploaded, and the issues of a query print.
   */
  @Test
  public void attachmentsDownloadAndIssuesPrint() throws Exception {
    String uploaded = root.upload("/rest/issue/RS-1/attachment", "log.txt", "line one".getBytes("UTF-8"), "application/json");
    Assert.assertEquals(201, root.status);
    Assert.assertEquals("line one", root.get(uploaded.replaceAll(".*\"url\":\"([^\"]+)\".*", "$1"), "*/*"));
    String print = root.get("/printIssues?q=" + RestClient.enc("project: Rest RS-2"), "text/html");
    assertContains(print, "href=\"/issue/RS-2\">RS-2</a>", "Slow search", "<span class=\"print__properties-value\">Normal</span>");
    Assert.assertFalse(print.contains("RS-1<"));
  }
}
