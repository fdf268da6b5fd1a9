package jetbrains.charisma.smartui.workspace;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.persistent.StoredIssues;
import jetbrains.charisma.smartui.fullScreenIssue.PageData;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.persistent.DetailLevelImpl;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.charisma.smartui.persistent.SearchRequestImpl;
import jetbrains.charisma.smartui.watchFolder.IssueWatchers;
import jetbrains.charisma.smartui.watchFolder.RuleType;
import jetbrains.charisma.smartui.watchFolder.SavedQueryImpl;
import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.charisma.smartui.watchFolder.WatchRuleImpl;
import jetbrains.charisma.standalone.Browser;
import jetbrains.charisma.standalone.ProgramServer;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.htmlComponent.runtime.HtmlComponentUtil;
import jetbrains.mps.webr.runtime.builderContext.BuilderThreadContext;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.links.persistent.IssueLinkPrototypeUtil;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The issue list for a signed-in root. The list's own
 * address (/issues) needs a licence that enables the tracker, so it is refused; behind it the same
 * list component opens as a saved search (/search/{id}), the address the program gives saved searches, with its query box,
 * side bar, pager, dialogs and page events. Project and issues are stored raw (StoredIssues).
 */
public class IssueListTest {
  private static Browser root;
  private static String all;

  @BeforeClass
  public static void start() throws Exception {
    ProgramServer.startWithBeans();
    StoredIssues.store("Listed", "LI", "First listed", "Second listed", "Third listed");
    // root may vote only for issues others reported
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        DirectedAssociationSemantics.setToOne(IssueImpl.fromId("LI-1"), "reporter", UserImpl.findUser("guest"));
      }
    });
    all = _Txn.eval(new _FunctionTypes._return_P0_E0<String>() {
      public String invoke() {
        return SpecialFolders.getFolderId(SavedQueryImpl.findOrCreate("All listed", "project: LI", SearchRequestImpl.getSearchRequest(UserImpl.findUser("root"))));
      }
    });
    root = Browser.signIn("root", "root");
    root.get("/rootGo");
  }

  private static String search(String query) throws Exception {
    return root.open("/search/" + URLEncoder.encode(all, "UTF-8").replace("+", "%20") + "?q=" + URLEncoder.encode(query, "UTF-8"));
  }

  /**
   * The page's text as a browser shows it, without markup and scripts.
   */
  static String text(String page) {
    return page.replaceAll("(?s)<script.*?</script>", "").replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ");
  }

  /**
   * The issue ids the list shows, in its order.
   */
  private static List<String> listed(String page) {
    List<String> ids = new ArrayList<String>();
    Matcher issue = Pattern.compile("class=\"issueId issueIdAnchor\" href=\"/issue/([A-Z]+-\\d+)\"").matcher(page);
    while (issue.find()) {
      ids.add(issue.group(1));
    }
    return ids;
  }

  /**
   * The list's address is refused by the licence; behind it the saved search's list
   * filters by field values, text and dates, sorts, pages, and shows the side bar.
   */
  @Test
  public void listSearchesBehindTheLicenceCheck() throws Exception {
    HttpURLConnection issues = root.get("/issues?q=project:+LI");
    Assert.assertEquals(403, issues.getResponseCode());
    Assert.assertTrue(new Scanner(issues.getErrorStream(), "UTF-8").useDelimiter("\\A").next().contains("No access to [Issues]"));

    String page = search("");
    Assert.assertEquals("[LI-1, LI-2, LI-3]", new TreeSet<String>(listed(page)).toString());
    Assert.assertTrue(text(page), text(page).contains("Found 3 issues The results are sorted byUpdated Save search . Projects (1)"));
    Assert.assertEquals("[LI-2]", listed(search("Second")).toString());
    Assert.assertEquals("[LI-1, LI-2, LI-3]", listed(search("created: Today sort by: created asc")).toString());
    Assert.assertEquals("[LI-3, LI-2, LI-1]", listed(search("#Unresolved sort by: created desc")).toString());
    Assert.assertEquals("[]", listed(search("Priority: Critical")).toString());
    // the query box's suggestions: enum values as well as fields and projects
    String suggested = new Scanner(ProgramServer.get("/rest/search/underlineAndSuggest?query=" + URLEncoder.encode("Priority: Cri", "UTF-8") + "&caret=13", ProgramServer.ROOT).getInputStream(), "UTF-8").useDelimiter("\\A").next();
    Assert.assertTrue(suggested, suggested.contains("\"option\":\"Critical\",\"description\":\"Priorities\""));
    Assert.assertEquals("[LI-3]", listed(root.open("/search/" + URLEncoder.encode(all, "UTF-8").replace("+", "%20") + "?q=sort+by%3A+created+asc&p=2")).toString());
  }

  /**
   * A query searched in one session is among the recent searches of a later session.
   */
  @Test
  public void searchedQueryIsRecentInALaterSession() throws Exception {
    search("Third sort by: created asc");
    String suggested = "";
    for (int i = 0; i < 50 && !suggested.contains("\"option\":\"Third sort by: created asc\""); i++) {
      Thread.sleep(100);
      suggested = new Scanner(ProgramServer.get("/rest/search/underlineAndSuggest?query=Third&caret=5", ProgramServer.ROOT).getInputStream(), "UTF-8").useDelimiter("\\A").next();
    }
    Assert.assertTrue(suggested, suggested.contains("\"option\":\"Third sort by: created asc\""));
  }

  /**
   * The entity id a page writes for an entity (its p0/tp5 attributes).
   */
  static String id(final _FunctionTypes._return_P0_E0<Entity> entity) {
    return _Txn.eval(new _FunctionTypes._return_P0_E0<String>() {
      public String invoke() {
        return entity.invoke().getId().toString();
      }
    });
  }

  private static Entity savedSearch(String name) {
    return QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(SearchRequestImpl.getSearchRequest(UserImpl.findUser("root")), "savedQueries"), "SavedQuery", new PropertyEqual("name", name)));
  }

  /**
   * A query saved from the list's search box through the save-search dialog opens as its
   * issues; its edit dialog renames it and shares it with all users, then deletes it. A tag set by
   * a command is a folder whose query lists the tagged issue, and the tag's page (/tag/{id}) lists
   * it.
   */
  @Test
  public void savedSearchesAndTagsAreFolders() throws Exception {
    search("");
    root.event("SmartUI.Search.Issues.sp.sl.saveSearchLink:click", "SmartUI.Search.Issues.sp.searchField", "project: LI Second");
    root.event("SmartUI.Search.Issues.sb.s.ewfd.saveWatchFolder:click", "SmartUI.Search.Issues.sb.s.ewfd.watchFolderName", "Seconds",
        "SmartUI.Search.Issues.sb.s.ewfd.searchField", "project: LI Second", "SmartUI.Search.Issues.sb.s.ewfd.visibleForGroup", "", "SmartUI.Search.Issues.sb.s.ewfd.updateableForGroup", "");
    String seconds = _Txn.eval(new _FunctionTypes._return_P0_E0<String>() {
      public String invoke() {
        Entity saved = savedSearch("Seconds");
        Assert.assertEquals("project: LI Second", PrimitiveAssociationSemantics.get(saved, "query", String.class, null));
        return SpecialFolders.getFolderId(saved);
      }
    });
    Assert.assertEquals("[LI-2]", listed(root.open("/search/" + seconds)).toString());

    final String allUsers = id(new _FunctionTypes._return_P0_E0<Entity>() {
      public Entity invoke() {
        return UserGroupImpl.getAllUsersGroup();
      }
    });
    root.event("SmartUI.Search.Issues.sp.editSearchLink:click");
    root.event("SmartUI.Search.Issues.sb.s.ewfd.saveWatchFolder:click", "SmartUI.Search.Issues.sb.s.ewfd.watchFolderName", "Second ones",
        "SmartUI.Search.Issues.sb.s.ewfd.searchField", "project: LI Second", "SmartUI.Search.Issues.sb.s.ewfd.visibleForGroup", allUsers, "SmartUI.Search.Issues.sb.s.ewfd.updateableForGroup", "");
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity renamed = savedSearch("Second ones");
        Assert.assertNull(savedSearch("Seconds"));
        Assert.assertTrue(QueryOperations.contains(SavedQueryImpl.getSavedQueries(UserImpl.findUser("guest")), renamed));
      }
    });
    root.event("SmartUI.Search.Issues.sp.editSearchLink:click");
    root.event("SmartUI.Search.Issues.sb.s.ewfd:methodCall_delete");
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Assert.assertNull(savedSearch("Second ones"));
      }
    });

    search("");
    root.event("SmartUI.Search.Issues.cd:methodCall_headlessSubmit", "__param__focusedIssue", issue("LI-3"), "__param__command", "tag Later");
    StoredIssues.indexed();
    Assert.assertEquals("[LI-3]", listed(search("tag: Later")).toString());
    // the side bar lists the tag among the user's folders
    Assert.assertTrue(Pattern.compile("Tags \\(\\d+\\) .*Later").matcher(text(search(""))).find());
    // the tag's own page, at the address the program gives the tag, lists the tagged issue
    String tagged = _Txn.eval(new _FunctionTypes._return_P0_E0<String>() {
      public String invoke() {
        return SpecialFolders.getUrl(IssueTagImpl.getTag(UserImpl.findUser("root"), "Later", false), null);
      }
    });
    Assert.assertEquals("[LI-3]", listed(root.open(tagged)).toString());
  }

  /**
   * The entity id of an issue, as the list's checkboxes and the command dialog name it.
   */
  static String issue(final String id) {
    return id(new _FunctionTypes._return_P0_E0<Entity>() {
      public Entity invoke() {
        return IssueImpl.fromId(id);
      }
    });
  }

  /**
   * The list's detail level and the columns chosen in the view settings dialog are kept in
   * the user's search request.
   */
  @Test
  public void listViewSettingsAreKept() throws Exception {
    search("");
    final String summary = id(new _FunctionTypes._return_P0_E0<Entity>() {
      public Entity invoke() {
        return DetailLevelImpl.SUMMARY.get();
      }
    });
    root.event("SmartUI.Search.Issues.c:methodCall_changeDetailLevel", "__param__level", summary, "__param__shouldForceRefresh", "true");
    root.event("SmartUI.Search.Issues.c.tb.viewSettings:click");
    final String priority = "cf:" + id(new _FunctionTypes._return_P0_E0<Entity>() {
      public Entity invoke() {
        return CustomFieldPrototypeImpl.findPrototype("Priority");
      }
    });
    root.event("SmartUI.Search.Issues.vsd.VisibilityPanel.visibilityCheckbox1:click", HtmlComponentUtil.COMPONENT_PARAMS, priority);
    root.event("SmartUI.Search.Issues.vsd.saveViewSettings:click");
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity request = SearchRequestImpl.getSearchRequest(UserImpl.findUser("root"));
        Assert.assertEquals(DetailLevelImpl.SUMMARY.get(), AssociationSemantics.getToOne(request, "detailLevel"));
        BaseField field = (BaseField) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(priority, BaseField.class.getName());
        Assert.assertFalse(field.isVisible(AssociationSemantics.getToOne(request, "propertyVisibility")));
      }
    });
  }

  /**
   * A sort chosen on the view settings dialog's Sort tab is applied to the query when the
   * dialog was opened on its Visibility tab.
   */
  @Test
  public void sortChosenInViewSettingsIsApplied() throws Exception {
    search("");
    String dialog = root.event("SmartUI.Search.Issues.c.tb.viewSettings:click");
    Matcher field = Pattern.compile("SortPanel\\.unsortedLink\" p0=\"([^\"]+)\"").matcher(dialog);
    Assert.assertTrue(dialog, field.find());
    root.event("SmartUI.Search.Issues.vsd.SortPanel.unsortedLink:click", HtmlComponentUtil.COMPONENT_PARAMS, field.group(1));
    String saved = root.event("SmartUI.Search.Issues.vsd.saveViewSettings:click");
    Assert.assertTrue(saved, saved.contains("sort by:"));
  }

  /**
   * The command dialog answers what is typed with suggestions and highlighted cells, and
   * applies a command with a comment to the focused issue: field values, tag, vote, link and
   * comment are read back from the issue.
   */
  @Test
  public void commandDialogSuggestsAndApplies() throws Exception {
    search("");
    String first = issue("LI-1");
    root.event("SmartUI.Search.Issues.cd:methodCall_showDlg", "__param__focusedIssue", first);
    String answer = root.event("SmartUI.Search.Issues.cd:methodCall_update", "__param__command", "vot", "__param__cursorPos", "3");
    Assert.assertTrue(answer, answer.contains("items: [{o:\"vote\",d:\"command\""));
    answer = root.event("SmartUI.Search.Issues.cd:methodCall_update", "__param__command", "Priority Cri", "__param__cursorPos", "12");
    Assert.assertTrue(answer, answer.contains("<span class=\"error\">Priority expected: Cri</span>") && answer.contains("items: [{o:\"Critical\",d:\"Priorities\"")
        && answer.contains("underline(\"Priority Cri\", [{start: 0, end: 8, type: 2},{start: 9, end: 12, type: 3}]"));

    root.event("SmartUI.Search.Issues.cd:methodCall_headlessSubmit", "__param__focusedIssue", first, "__param__command", "Priority Critical State Fixed tag Urgent vote relates to LI-2",
        "SmartUI.Search.Issues.cd.newCommandCommentText", "Done by command");
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity issue = IssueImpl.fromId("LI-1");
        Assert.assertEquals("Critical", ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(null, "ProjectCustomField")).getValueString(issue, ((ProjectImpl) DnqUtils.getPersistentClassInstance(null, "Project")).getProjectCustomField("Priority", AssociationSemantics.getToOne(issue, "project"))));
        Assert.assertEquals("Fixed", ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(null, "ProjectCustomField")).getValueString(issue, ((ProjectImpl) DnqUtils.getPersistentClassInstance(null, "Project")).getProjectCustomField("State", AssociationSemantics.getToOne(issue, "project"))));
        Assert.assertEquals("Urgent", PrimitiveAssociationSemantics.get(QueryOperations.getFirst(AssociationSemantics.getToMany(issue, "tags")), "name", String.class, null));
        Assert.assertEquals((Integer) 1, PrimitiveAssociationSemantics.get(issue, "votes", Integer.class, null));
        Assert.assertEquals(IssueImpl.fromId("LI-2"), QueryOperations.getFirst(IssueLinkPrototypeUtil.getLinkedIssuesByRole(issue, "relates to")));
        Assert.assertEquals("Done by command", PrimitiveAssociationSemantics.getBlobAsString(QueryOperations.getFirst(AssociationSemantics.getToMany(issue, "comments")), "text"));
      }
    });
  }

  /**
   * The command suggestions over REST offer each link type once.
   */
  @Test
  public void commandSuggestionsOverRest() throws Exception {
    String suggested = new Scanner(ProgramServer.get("/rest/issue/LI-1/execute/intellisense?command=rel&caret=3", ProgramServer.ROOT).getInputStream(), "UTF-8").useDelimiter("\\A").next();
    List<String> options = new ArrayList<String>();
    Matcher option = Pattern.compile("<option>([^<]*)</option>").matcher(suggested);
    while (option.find()) {
      options.add(option.group(1));
    }
    Assert.assertEquals(suggested, "[relates to]", options.toString());
  }

  private static String value(final String issue, final String field) {
    return _Txn.eval(new _FunctionTypes._return_P0_E0<String>() {
      public String invoke() {
        Entity it = IssueImpl.fromId(issue);
        return ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(null, "ProjectCustomField")).getValueString(it, ((ProjectImpl) DnqUtils.getPersistentClassInstance(null, "Project")).getProjectCustomField(field, AssociationSemantics.getToOne(it, "project")));
      }
    });
  }

  /**
   * The command dialog opened for the issues selected in the list (the page's script sends
   * their entity ids, comma-separated) applies one command to each of them.
   */
  @Test
  public void commandAppliesToTheSelectedIssues() throws Exception {
    search("");
    String shown = root.event("SmartUI.Search.Issues.cd:methodCall_show", "__param__focusedIssue", issue("LI-2"), "__param__selectedIssues", issue("LI-2") + "," + issue("LI-3"));
    Assert.assertTrue(shown, shown.contains("2 selected issues"));
    root.event("SmartUI.Search.Issues.cd:methodCall_submit", "__param__command", "Type Task");
    Assert.assertEquals("Task Task", value("LI-2", "Type") + " " + value("LI-3", "Type"));
  }

  /**
   * With time tracking turned on in the project's settings, "work" logs a work item; "visible
   * to" limits the issue to a group of the user's (root joins Reporters on the users' REST
   * resource). Without a licence the licence flag that allows only the all-users group
   * (PermittedGroupUtil) is off.
   */
  @Test
  public void workAndVisibilityCommands() throws Exception {
    for (String[] call : new String[][]{{"PUT", "/rest/admin/project/LI/timetracking"}, {"POST", "/rest/admin/user/root/group/Reporters"}}) {
      HttpURLConnection connection = ProgramServer.get(call[1], ProgramServer.ROOT);
      connection.setRequestMethod(call[0]);
      if (call[0].equals("PUT")) {
        connection.setRequestProperty("Content-Type", "application/xml");
        connection.setDoOutput(true);
        connection.getOutputStream().write("<settings enabled=\"true\"/>".getBytes("UTF-8"));
      }
      Assert.assertEquals(call[1], 200, connection.getResponseCode());
    }
    search("");
    root.event("SmartUI.Search.Issues.cd:methodCall_showDlg", "__param__focusedIssue", issue("LI-2"));
    String answer = root.event("SmartUI.Search.Issues.cd:methodCall_update", "__param__command", "visible to Rep", "__param__cursorPos", "14");
    Assert.assertTrue(answer, answer.contains("items: [{o:\"Reporters\",d:\"user group\""));
    answer = root.event("SmartUI.Search.Issues.cd:methodCall_update", "__param__command", "visible to Reporters work 1h", "__param__cursorPos", "28");
    Assert.assertTrue(answer, answer.contains("Change visibility group to Reporters") && answer.contains("Add 1h of work on "));
    root.event("SmartUI.Search.Issues.cd:methodCall_headlessSubmit", "__param__focusedIssue", issue("LI-2"), "__param__command", "visible to Reporters work 1h");
    String items = new Scanner(ProgramServer.get("/rest/issue/LI-2/timetracking/workitem", ProgramServer.ROOT).getInputStream(), "UTF-8").useDelimiter("\\A").next();
    Assert.assertTrue(items, items.contains("<duration>60</duration><author login=\"root\""));
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity issue = IssueImpl.fromId("LI-2");
        Assert.assertEquals("Reporters", PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(issue, "permittedGroup"), "name", String.class, null));
      }
    });
  }

  /**
   * In the list: an issue toggled into edit mode saves its summary and description; text
   * typed in its add-comment box is kept as the user's draft, shown again when the list is opened
   * anew, and posted as a comment.
   */
  @Test
  public void inlineEditAndCommentDraft() throws Exception {
    search("");
    String item = "SmartUI.Search.Issues.c.il.i_" + issue("LI-3").replace('-', '_');
    Assert.assertTrue(root.event("SmartUI.Search.Issues.c.il:methodCall_toggleIssueEditMode", "__param__i", issue("LI-3")).contains("name=\"" + item + ".ei.eit.summary\""));
    root.event(item + ".ei:methodCall_submit", item + ".ei.eit.summary", "Third listed, edited inline", item + ".ei.eit.description", "Now *bold*");
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity issue = IssueImpl.fromId("LI-3");
        Assert.assertEquals("Third listed, edited inline", PrimitiveAssociationSemantics.get(issue, "summary", String.class, null));
        Assert.assertEquals("Now *bold*", PrimitiveAssociationSemantics.getBlobAsString(issue, "description"));
      }
    });

    root.event(item + ".vi.ip.t.ct.toggleCommentsDiv:click");
    root.event(item + ".vi.cs.ac.commentTextarea:valuechange", item + ".vi.cs.ac.commentTextarea", "Half written");
    Assert.assertEquals("Half written", draft("LI-3"));
    search("");
    Assert.assertTrue(root.event(item + ".vi.ip.t.ct.toggleCommentsDiv:click").contains(">Half written</textarea>"));
    root.event(item + ".vi.cs.ac:methodCall_save", "__param__text", "Written out");
    Assert.assertTrue(draft("LI-3") == null || draft("LI-3").isEmpty());
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity comment = QueryOperations.getFirst(AssociationSemantics.getToMany(IssueImpl.fromId("LI-3"), "comments"));
        Assert.assertEquals("Written out", PrimitiveAssociationSemantics.getBlobAsString(comment, "text"));
      }
    });
  }

  /**
   * The text of root's comment draft on the issue, null when there is none.
   */
  private static String draft(final String issue) {
    return _Txn.eval(new _FunctionTypes._return_P0_E0<String>() {
      public String invoke() {
        Entity draft = ((UserImpl) DnqUtils.getPersistentClassInstance(null, "User")).getCommentDraft(IssueImpl.fromId(issue), false, UserImpl.findUser("root"));
        return draft == null ? null : PrimitiveAssociationSemantics.getBlobAsString(draft, "text");
      }
    });
  }

  /**
   * Root's default saved searches, made with root at setup, keep their queries through the start's
   * refactorings and open as lists of root's issues: reported by root, assigned to root (made an
   * assignee on the project's Team tab) and commented by root.
   */
  @Test
  public void rootsDefaultSearchesFindIssues() throws Exception {
    String team = "SmartAdmin.EditProject.tab_" + id(new _FunctionTypes._return_P0_E0<Entity>() {
      public Entity invoke() {
        return ProjectImpl.findProject("LI");
      }
    }).replace('-', '_') + "_Team.assigneesPanel";
    Matcher add = Pattern.compile("assigneesPanel\\.ubv\\.addIndividualWhenEmptyLink\" p0=\"([^\"]+)\"").matcher(root.open("/editProject/LI"));
    Assert.assertTrue(add.find());
    root.event(team + ".ubv.addIndividualWhenEmptyLink:click", HtmlComponentUtil.COMPONENT_PARAMS, add.group(1));
    root.event(team + ".autbd.save:click", team + ".autbd.userSelector", id(new _FunctionTypes._return_P0_E0<Entity>() {
      public Entity invoke() {
        return UserImpl.findUser("root");
      }
    }));
    HttpURLConnection execute = ProgramServer.get("/rest/issue/LI-2/execute?command=" + URLEncoder.encode("Assignee root", "UTF-8") + "&comment=Mine", ProgramServer.ROOT);
    execute.setRequestMethod("POST");
    Assert.assertEquals(200, execute.getResponseCode());
    StoredIssues.indexed();

    String[][] searches = {{"Reported by me", "by: me", "[LI-2, LI-3]"}, {"Assigned to me", "assignee: me", "[LI-2]"}, {"Commented by me", "commented by: me", "LI-2"}};
    for (final String[] search : searches) {
      String folder = _Txn.eval(new _FunctionTypes._return_P0_E0<String>() {
        public String invoke() {
          Assert.assertEquals(search[1], PrimitiveAssociationSemantics.get(savedSearch(search[0]), "query", String.class, null));
          return SpecialFolders.getFolderId(savedSearch(search[0]));
        }
      });
      String found = new TreeSet<String>(listed(root.open("/search/" + URLEncoder.encode(folder, "UTF-8").replace("+", "%20")))).toString();
      Assert.assertTrue(search[0] + " " + found, found.contains(search[2]));
    }
  }

  /**
   * The way back from the tenth issue of a list, ten to a page, opens the list's first page.
   */
  @Test
  public void backFromTheTenthIssueOpensTheFirstPage() {
    BuilderThreadContext.initNonLocalBuilderThreadContext();
    try {
      Assert.assertTrue(new PageData(9, null, null, 20).getBackUrl(null, "project: LI", "", 10).endsWith("/issues?p=0&q=project%3A+LI"));
    } finally {
      BuilderThreadContext.close();
    }
  }

  /**
   * The light list shows a description's text escaped once: "&" reads as "&".
   */
  @Test
  public void lightListEscapesTheDescriptionOnce() throws Exception {
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        PrimitiveAssociationSemantics.setBlob(IssueImpl.fromId("LI-1"), "description", "fast & light");
      }
    });
    Assert.assertTrue(root.open("/light").contains("fast &amp; light"));
  }

  /**
   * The light list, printing one issue and a list, release notes and the RSS feed
   * of a query, the browser search description, the search debug page and the wiki markup help,
   * each for the signed-in root.
   */
  @Test
  public void pagesOfAQuery() throws Exception {
    Assert.assertTrue(root.open("/light").contains("href=\"/issue/LI-2\""));
    Assert.assertTrue(text(root.open("/printIssue?issue=" + issue("LI-2"))).contains("LI-2: Second listed"));
    String printed = text(root.open("/printIssues?q=" + URLEncoder.encode("project: LI Third", "UTF-8")));
    Assert.assertTrue(printed, printed.contains("LI-3 Third listed") && !printed.contains("LI-2"));

    // the release notes page first answers a placeholder whose script reloads it for this session
    root.open("/releaseNotes?q=" + URLEncoder.encode("project: LI", "UTF-8"));
    Matcher reload = Pattern.compile("redirect\\(\"(/releaseNotes[^\"]+)\"").matcher(root.event("ReleaseNotes.ReleaseNotes:methodCall_reload"));
    Assert.assertTrue(reload.find());
    String notes = text(root.open(reload.group(1)));
    Assert.assertTrue(notes, notes.contains("project: LI | Charisma") && notes.contains("View Options Show description") && notes.contains(" Second listed ") && !notes.contains(" null "));

    HttpURLConnection feed = ProgramServer.get("/_rss/issues?q=" + URLEncoder.encode("project: LI Second", "UTF-8"), ProgramServer.ROOT);
    String rss = new Scanner(feed.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    Assert.assertTrue(rss, rss.contains("<title>LI-2: Second listed</title>") && !rss.contains("LI-1:"));
    Assert.assertTrue(new Scanner(root.get("/ytSearch").getInputStream(), "UTF-8").useDelimiter("\\A").next().contains("/issues?q={searchTerms}"));

    root.open("/searchDebug");
    Assert.assertTrue(text(root.event("SmartAdmin.SearchDebug.go:click", "SmartAdmin.SearchDebug.query", "project: LI Third", "SmartAdmin.SearchDebug.secured", "true")).contains(" LI-3 "));
    Assert.assertTrue(text(root.open("/wikiHelpWrapper")).contains("Monospace text {monospace}test{monospace} test"));
  }

  /**
   * The watchers' count of an issue, as its printed page asks for it when it opens (before the
   * watchers' list is loaded).
   */
  private static String watchersCount(String issue) throws Exception {
    root.open("/printIssue?issue=" + issue(issue));
    return root.event("Print.PrintIssue.PrintIssueContent.IssueTabs.iwl:methodCall_updateCount");
  }

  /**
   * Root, who starred LI-3, is counted among its watchers.
   */
  @Test
  public void starredIssueCountsItsWatcher() throws Exception {
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        IssueTagImpl.addTag(IssueImpl.fromId("LI-3"), UserImpl.findUser("root"), IssueTagImpl.getStar());
      }
    });
    String count = watchersCount("LI-3");
    Assert.assertTrue(count, count.contains("var size = 1;"));
  }

  /**
   * Root starred LI-2, with no mail for the star, and watches LI-3, a duplicate of it, by a tag:
   * LI-2's watchers count root once.
   */
  @Test
  public void starredWatcherOfADuplicateIsCountedOnce() throws Exception {
    starAndFollowADuplicate();
    String count = watchersCount("LI-2");
    Assert.assertTrue(count, count.contains("var size = 1;"));
  }

  /**
   * The same watchers as the REST watchers list reckons them: root is counted once.
   */
  @Test
  public void starredWatcherOfADuplicateIsCountedOnceByIssueWatchers() throws Exception {
    starAndFollowADuplicate();
    Assert.assertEquals(1, (int) _Txn.eval(new _FunctionTypes._return_P0_E0<Integer>() {
      public Integer invoke() {
        PrincipalManager principals = (PrincipalManager) ServiceLocator.getBean("principalManager");
        principals.setTemporaryServerPrincipal(UserImpl.findUser("root"));
        try {
          IssueWatchers watchers = new IssueWatchers(IssueImpl.fromId("LI-2"));
          watchers.calculate();
          return watchers.getSize();
        } finally {
          principals.unsetTemporaryServerPrincipal();
        }
      }
    }));
  }

  private static void starAndFollowADuplicate() {
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity root = UserImpl.findUser("root");
        Entity star = IssueTagImpl.addTag(IssueImpl.fromId("LI-2"), root, IssueTagImpl.getStar());
        Entity followed = IssueTagImpl.addTag(IssueImpl.fromId("LI-3"), root, "Followed");
        for (RuleType type : RuleType.getTagsRuleTypes()) {
          ((WatchRuleImpl) DnqUtils.getPersistentClassInstance(null, "WatchRule")).set(type, false, WatchRuleImpl.getOrCreate(root, star));
          ((WatchRuleImpl) DnqUtils.getPersistentClassInstance(null, "WatchRule")).set(type, true, WatchRuleImpl.getOrCreate(root, followed));
        }
        PrimitiveAssociationSemantics.set(IssueImpl.fromId("LI-2"), "duplicateCluster", 1L, Long.class);
        PrimitiveAssociationSemantics.set(IssueImpl.fromId("LI-3"), "duplicateCluster", 1L, Long.class);
      }
    });
  }
}
