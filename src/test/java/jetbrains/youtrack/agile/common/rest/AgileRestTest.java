package jetbrains.youtrack.agile.common.rest;

import jetbrains.charisma.persistent.RawIssues;
import static jetbrains.charisma.rest.RestClient.call;
import static jetbrains.charisma.rest.RestClient.ok;
import static jetbrains.charisma.rest.RestClient.read;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jetbrains.charisma.smartui.burndownReport.BurndownReportResult;
import jetbrains.charisma.smartui.cumulativeFlowReport.CumulativeFlowResult;
import jetbrains.charisma.smartui.keyword.PrefixTrees;
import jetbrains.charisma.smartui.report.ReportImpl;
import jetbrains.charisma.standalone.ProgramServer;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.PersistentEntityId;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The boards' REST API as root (basic credentials, as a REST client signs in), on project AG
 * stored raw (the program's constructors need a licence) with three issues in its default state.
 */
public class AgileRestTest {
  @BeforeClass
  public static void start() throws Exception {
    ProgramServer.startWithBeans();
    RawIssues.store("Agile", "AG", "Card 1", "Card 2", "Card 3");
    ((PrefixTrees) ServiceLocator.getBean("prefixTrees")).init();
  }

  /**
   * A board made for the project takes its columns from the state field; its settings behind
   * the licence check are refused with the licence's error (the board's page, columns, swimlanes
   * and colour settings: IsAgileEnabledSecurityConstraint), and a board that does not exist is not
   * found. A sprint is made with its dates. Cards dragged from the backlog join the sprint in
   * their column (the sprint's page shows them, with its command and shortcuts dialogs), a card moved to another column changes the issue's state, the board's command
   * dialog applies a command to a card, the project's settings set a column's WIP limit, and a
   * feature heads a swimlane of its own. The sprint's progress counts its cards per column, and
   * its chart pages make its burndown and cumulative flow reports.
   */
  @Test
  public void boardsAreMadeAndCardsMove() throws Exception {
    String created = ok("POST", "/rest/agile?name=Team&selectedProjects=AG", null);
    Matcher id = Pattern.compile("/agile/([^/]+)/sprint/").matcher(created);
    Assert.assertTrue(created, id.find());
    String agile = "/rest/agile/" + id.group(1);
    Assert.assertTrue(ok("GET", "/rest/agile/agiles", null).contains("<text>Team (Agile)</text><id>" + id.group(1) + "</id>"));
    HttpURLConnection refused = call("GET", agile + "/sprints", null);
    Assert.assertEquals(403, refused.getResponseCode());
    Assert.assertEquals("User name is invalid", read(refused));
    Assert.assertEquals(404, call("GET", "/rest/agile/NoSuchBoard/sprint/Sprint%201/board", null).getResponseCode());

    long start = System.currentTimeMillis() - 86400000L;
    ok("PUT", agile + "/sprint", "<sprintSettings><name>Sprint 1</name><start>" + start + "</start><finish>" + (start + 7 * 86400000L) + "</finish></sprintSettings>");
    String sprint = agile + "/sprint/Sprint%201";
    Assert.assertTrue(ok("GET", sprint + "/settings", null).contains("<start>" + start + "</start>"));
    for (int i = 1; i <= 3; i++) {
      ok("POST", sprint + "/issue/AG-" + i, "<issueSprintPosition><fromBacklog>true</fromBacklog><state>Open</state></issueSprintPosition>");
    }
    Assert.assertEquals("Open 3, In Progress 0, Fixed 0, Verified 0", columns(ok("GET", sprint + "/board", null)));
    // the sprint's page: its board with the command dialog and the shortcuts dialog
    String page = ok("GET", sprint, null);
    Assert.assertTrue(page.contains("<div class=\"jt-panel-title\">Apply Command in Agile</div>") && page.contains("<div class=\"jt-panel-title\">Agile Shortcuts</div>") && page.contains("<td>Nav issue right</td>"));
    Assert.assertEquals("Open 3, In Progress 0, Fixed 0, Verified 0", columns(page));

    ok("POST", sprint + "/issue/AG-1", "<issueSprintPosition><fromBacklog>false</fromBacklog><state>In Progress</state></issueSprintPosition>");
    Assert.assertTrue(ok("GET", "/rest/issue/AG-1", null).contains("name=\"State\"><value>In Progress</value>"));
    // the dialog sends the cards' local ids (iid="type-local"), in base 64
    Matcher card = Pattern.compile("id=\"AG-2\" class=\"[^\"]*\" iid=\"\\d+-(\\d+)\"").matcher(ok("GET", sprint + "/board", null));
    Assert.assertTrue(card.find());
    ok("POST", sprint + "/execute?issueIds=" + card.group(1) + "&command=" + URLEncoder.encode("State Fixed", "UTF-8"), null);
    Assert.assertEquals("Open 1, In Progress 1, Fixed 1, Verified 0", columns(ok("GET", sprint + "/board", null)));
    // The sprint's progress, counted by the progress job (no content until it has)
    HttpURLConnection progress = call("GET", sprint + "/progress", null);
    for (int i = 0; i < 300 && progress.getResponseCode() == 204; i++) {
      Thread.sleep(100);
      progress = call("GET", sprint + "/progress", null);
    }
    Assert.assertTrue(read(progress).contains("<sample><state>Open</state><count>1</count></sample><sample><state>In Progress</state><count>1</count></sample><sample><state>Fixed</state><count>1</count></sample><sample><state>Verified</state><count>0</count></sample><total>3</total>"));

    ok("PUT", "/rest/admin/project/AG/agile", "<agileSettings><columnSettings><visibleValues><column><value>Open</value><max>2</max></column><column><value>In Progress</value></column><column><value>Fixed</value></column></visibleValues></columnSettings></agileSettings>");
    Assert.assertTrue(ok("GET", "/rest/admin/project/AG/agile", null).contains("<column><value>Open</value><max>2</max></column>"));
    Assert.assertEquals("Open 1, In Progress 1, Fixed 1", columns(ok("GET", sprint + "/board", null)));

    BurndownReportResult burndown = (BurndownReportResult) chart(ok("GET", sprint + "/chart", null), "burndown");
    // three tasks when the sprint started, the ideal line from there down to none at its end
    Assert.assertEquals("Remaining tasks", burndown.getYLabel());
    Assert.assertEquals(3f, burndown.getSamples().values().iterator().next(), 0f);
    List<Float> ideal = new ArrayList<Float>(burndown.getIdealBurndown().values());
    Assert.assertEquals(Arrays.asList(3f, 0f), Arrays.asList(ideal.get(0), ideal.get(ideal.size() - 1)));
    CumulativeFlowResult flow = (CumulativeFlowResult) chart(ok("GET", sprint + "/chart?type=cumulativeFlow", null), "cumulativeFlow");
    // the cumulative flow samples each sprint day in the visible columns (the cards were not there
    // yet at those times)
    Assert.assertEquals(Arrays.asList("Open", "In Progress", "Fixed"), flow.getColumnNames());
    Assert.assertEquals(Arrays.asList(0, 0, 0), flow.getSamples().values().iterator().next());

    // the board's swimlanes are its features (its settings): a feature heads a row of its own, the
    // other cards stay in the row of cards without one
    ok("POST", "/rest/issue/AG-3/execute?command=" + URLEncoder.encode("Type Feature", "UTF-8"), null);
    String rows = ok("GET", sprint + "/board", null);
    Matcher swimlane = Pattern.compile("class=\"sb-row sb-swimline\".*?id=\"(AG-\\d)\".*?class=\"sb-row sb-orphans \".*?id=\"(AG-\\d)\".*?id=\"(AG-\\d)\"", Pattern.DOTALL).matcher(rows);
    Assert.assertTrue(rows, swimlane.find());
    Assert.assertEquals(Arrays.asList("AG-3", "AG-1", "AG-2"), Arrays.asList(swimlane.group(1), swimlane.group(2), swimlane.group(3)));
  }

  /**
   * The swimlane values a project's board settings give are kept (on a project of its own, so the
   * board of AG is not the one changed).
   */
  @Test
  public void swimlaneValuesAreKept() throws Exception {
    RawIssues.store("Swimlanes", "SW");
    ok("PUT", "/rest/admin/project/SW/agile", "<agileSettings><swimlaneSettings xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:type=\"IssueBasedSwimlaneSettings\"><field name=\"Type\"/><values><value>Bug</value></values></swimlaneSettings></agileSettings>");
    String settings = ok("GET", "/rest/admin/project/SW/agile", null);
    Assert.assertTrue(settings, settings.contains("<values><value>Bug</value></values>"));
  }

  /**
   * A sprint is shown under a project its board covers, and is not found under another project.
   */
  @Test
  public void sprintIsFoundUnderItsBoardsProjectOnly() throws Exception {
    RawIssues.store("Sprints", "SP");
    Matcher id = Pattern.compile("/agile/([^/]+)/sprint/").matcher(ok("POST", "/rest/agile?name=Own&selectedProjects=SP", null));
    Assert.assertTrue(id.find());
    ok("PUT", "/rest/agile/" + id.group(1) + "/sprint", "<sprintSettings><name>Own 1</name></sprintSettings>");
    Matcher sprint = Pattern.compile("/agile/sprint/([^<]+)</url>").matcher(ok("GET", "/rest/admin/project/SP/agile", null));
    Assert.assertTrue(sprint.find());
    Assert.assertEquals(200, call("GET", "/rest/admin/project/SP/agile/sprint/" + sprint.group(1), null).getResponseCode());
    Assert.assertEquals(404, call("GET", "/rest/admin/project/AG/agile/sprint/" + sprint.group(1), null).getResponseCode());
  }

  /**
   * The data of the report a chart page shows, once the report job has calculated it.
   */
  private static Object chart(String page, String type) throws Exception {
    Matcher report = Pattern.compile("type=\"" + type + "\" report-id=\"([^\"]+)\"").matcher(page);
    Assert.assertTrue(report.find());
    final EntityId reportId = PersistentEntityId.toEntityId(report.group(1));
    Object data = null;
    for (int i = 0; i < 300 && data == null; i++) {
      Thread.sleep(100);
      data = _Txn.eval(new _FunctionTypes._return_P0_E0<Object>() {
        public Object invoke() {
          Entity r = DnqUtils.getCurrentTransientSession().getEntity(reportId);
          return ((ReportImpl) DnqUtils.getPersistentClassInstance(r, "Report")).getSavedData(r);
        }
      });
    }
    return data;
  }

  /**
   * The board's columns with their task counts, as their headers show them.
   */
  private static String columns(String board) {
    StringBuilder columns = new StringBuilder();
    Matcher header = Pattern.compile("<th _state=\"([^\"]+)\"[^>]*>\\s*<a [^>]*title=\"(\\d+) tasks\"").matcher(board);
    while (header.find()) {
      columns.append(columns.length() == 0 ? "" : ", ").append(header.group(1)).append(' ').append(header.group(2));
    }
    return columns.toString();
  }

  /**
   * A project's board settings need the right to read its issues; a sprint is looked up by its
   * id first.
   */
  @Test
  public void projectBoardSettingsNeedReadRights() throws Exception {
    HttpURLConnection settings = ProgramServer.get("/rest/admin/project/NOPE/agile");
    Assert.assertEquals(403, settings.getResponseCode());
    Assert.assertTrue(read(settings).contains("<error>You do not have rights to read issues</error>"));
    HttpURLConnection sprint = ProgramServer.get("/rest/admin/project/NOPE/agile/sprint/x");
    Assert.assertEquals(404, sprint.getResponseCode());
    Assert.assertTrue(read(sprint).contains("<error>There is no sprint with id x</error>"));
  }
}
