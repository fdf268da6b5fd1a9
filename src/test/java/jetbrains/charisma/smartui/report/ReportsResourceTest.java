/*
 * Runs the reports REST API end to end over HTTP against a project stored raw and then set up
 * through REST. The setup creates the Spent time field and stores project RP with three issues and
 * the user "dev". It fills in default field values and turns on time tracking with two work types.
 * It also sets the states of RP-2 and RP-3 and logs four work items on RP-1, dated from the static
 * `from`. The tests create, edit, recalculate, export and delete reports by their URLs. They wait
 * on `isReadyToDisplay` and then read the HTML views by pattern matching. The first test logs one
 * more item at `from` + 4 days, which lies outside the period of the end-points test, so the tests
 * do not depend on their order.
 */
package jetbrains.charisma.smartui.report;

import static jetbrains.charisma.rest.RestClient.call;
import static jetbrains.charisma.rest.RestClient.ok;
import static jetbrains.charisma.rest.RestClient.read;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.smartui.keyword.PrefixTrees;
import jetbrains.charisma.standalone.ProgramServer;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.businessRules.runtime.RuleEngine;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Over HTTP as root (basic credentials, as a REST client signs in): the
 * report workspace's time and issue distribution reports made, shared, renamed, recalculated,
 * exported and deleted, on issues and work logged over HTTP on a project stored raw (the
 * program's constructors need a licence) whose time tracking is set up over HTTP; "dev" is an
 * imported user (banned, then unbanned raw).
 */
public class ReportsResourceTest {
  /**
   * Milliseconds in a day: 86400000.
   */
  private static final long DAY = 86400000L;
  /**
   * Ten days before setup; every work item is dated relative to it, so report periods can be built
   * from it exactly.
   */
  private static long from;

  @BeforeClass
  public static void start() throws Exception {
    ProgramServer.startWithBeans();
    // Created before the project's time tracking settings, which name this field as the spent time
    // field.
    ok("PUT", "/rest/admin/customfield/field/Spent%20time?type=period&autoAttached=true", null);
    ((RuleEngine) ServiceLocator.getBean("ruleEngine")).addIgnoreThread();
    IssueImpl.setDuplicatesProcessingEnabled(false);
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity project = DnqUtils.getCurrentTransientSession().newEntity("Project");
        PrimitiveAssociationSemantics.set(project, "name", "Reported", String.class);
        PrimitiveAssociationSemantics.set(project, "shortName", "RP", String.class);
        // Numbers 1 to 3 make the issues RP-1, RP-2 and RP-3, which the REST paths below use.
        for (long i = 1; i <= 3; i++) {
          Entity issue = DnqUtils.getCurrentTransientSession().newEntity("Issue");
          AggregationAssociationSemantics.setManyToOne(project, "issues", "project", issue);
          DirectedAssociationSemantics.setToOne(issue, "reporter", UserImpl.findUser("root"));
          PrimitiveAssociationSemantics.set(issue, "numberInProject", i, Long.class);
          PrimitiveAssociationSemantics.set(issue, "summary", "Reported work", String.class);
          PrimitiveAssociationSemantics.set(issue, "votes", 0, Integer.class);
        }
        UserImpl.constructor("dev", true);
      }
    });
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Cleared in a second transaction, after the user is created as banned.
        PrimitiveAssociationSemantics.set(UserImpl.findUser("dev"), "banned", false, Boolean.class);
        // the default values of the fields the new project was given, as a new issue takes them
        Entity project = ProjectImpl.findProject("RP");
        for (Entity issue : AssociationSemantics.getToMany(project, "issues")) {
          for (Entity field : AssociationSemantics.getToMany(project, "fields")) {
            Entity prototype = AssociationSemantics.getToOne(field, "prototype");
            ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).setValues(issue, ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getDefaultValues(field), prototype);
          }
        }
      }
    });
    ((RuleEngine) ServiceLocator.getBean("ruleEngine")).removeIgnoreThread();
    IssueImpl.setDuplicatesProcessingEnabled(true);
    ((PrefixTrees) ServiceLocator.getBean("prefixTrees")).init();
    // Turns time tracking on for RP with "Spent time" as the field that holds the work.
    ok("PUT", "/rest/admin/project/RP/timetracking", "<settings enabled=\"true\"><spentTime name=\"Spent time\"/></settings>");
    for (String type : new String[]{"Development", "Testing"}) {
      // The created work type's URL comes back in Location; its last path segment is the id used
      // to attach the type to RP.
      String location = call("POST", "/rest/admin/timetracking/worktype", "<workType><name>" + type + "</name></workType>").getHeaderField("Location");
      ok("PUT", "/rest/admin/project/RP/timetracking/worktype/" + location.substring(location.lastIndexOf('/') + 1), null);
    }
    // RP-1 keeps its defaults (Submitted, Bug), RP-2 becomes Open, and RP-3 becomes an Open
    // Feature; the matrix test counts these.
    ok("POST", "/rest/issue/RP-2/execute?command=" + URLEncoder.encode("State Open", "UTF-8"), null);
    ok("POST", "/rest/issue/RP-3/execute?command=" + URLEncoder.encode("State Open Type Feature", "UTF-8"), null);
    // Work in the period: root Development 60 min at day 1, dev Development 30 at day 2 and dev
    // Testing 45 at day 3.
    from = System.currentTimeMillis() - 10 * DAY;
    item("root", "Development", from + DAY, 60);
    item("dev", "Development", from + 2 * DAY, 30);
    item("dev", "Testing", from + 3 * DAY, 45);
    // before the report's period
    item("root", "Testing", from - DAY, 500);
  }

  /**
   * Every item goes on RP-1; the date is in milliseconds and the duration in minutes.
   */
  private static void item(String author, String type, long date, int minutes) throws Exception {
    ok("POST", "/rest/issue/RP-1/timetracking/workitem", "<workItem><date>" + date + "</date><duration>" + minutes + "</duration><author login=\"" + author + "\"/><worktype><name>" + type + "</name></worktype></workItem>");
  }

  /**
   * Polls every 100 ms for at most 30 seconds, and just returns if the report is still not ready.
   */
  private static void ready(String report) throws Exception {
    for (int i = 0; i < 300 && !ok("GET", report + "/isReadyToDisplay", null).equals("true"); i++) {
      Thread.sleep(100);
    }
  }

  /**
   * The report's rows as the data view shows them: time spent per row, then the total.
   */
  private static String rows(String report) throws Exception {
    ready(report);
    StringBuilder rows = new StringBuilder();
    // Group 1 is the text of each spent-time body cell and of the footer cell; for the footer, the
    // optional "Total time spent:" span prefix is skipped so only the value is captured.
    Matcher cell = Pattern.compile("class=\"tt-report-(?:td|foot) tt-report-spent\">(?:Total time spent:<span class=\"tt-report-total\">)?([^<]+)<").matcher(ok("GET", report + "/dataView", null));
    while (cell.find()) {
      // Joins the cells with ", " and no leading separator.
      rows.append(rows.length() == 0 ? "" : ", ").append(cell.group(1));
    }
    return rows.toString();
  }

  /**
   * A time report made from the workspace's bean sums the work in its period (open at its
   * end: an unset end is no end) per work type; renamed and regrouped, it sums per author and is
   * shared with a group; recalculated, it takes in work logged since; exported, its work items are the
   * CSV's rows; deleted, it is gone.
   */
  @Test
  public void timeReportsAreMadeSharedRecalculatedExportedAndDeleted() throws Exception {
    // No `to` is given, so the period has no end.
    ok("PUT", "/rest/reports/time", "<timeReport name=\"Spent\" query=\"project: RP\" from=\"" + from + "\" groupBy=\"WORK_TYPE\"/>");
    // Development 60 + 30 = 90 min is "1h 30m", Testing is 45 min, and the total of 135 min is "2
    // hours 15 min"; the item before `from` is left out.
    Assert.assertEquals("1h 30m, 45m, 2 hours 15 min", rows("/rest/reports/time/Spent"));

    // Posting to the old name with a new name renames the report, so the old name's bean is gone
    // (404).
    ok("POST", "/rest/reports/time/Spent", "<timeReport name=\"By author\" query=\"project: RP\" from=\"" + from + "\" groupBy=\"WORK_AUTHOR\"><visibleTo name=\"All Users\"/></timeReport>");
    Assert.assertEquals(404, call("GET", "/rest/reports/time/Spent/bean", null).getResponseCode());
    Assert.assertTrue(ok("GET", "/rest/reports/time/By%20author/bean", null).contains("<visibleTo name=\"All Users\""));
    // dev 30 + 45 = 75 min is "1h 15m", and root has 60 min, "1h".
    Assert.assertEquals("1h 15m, 1h, 2 hours 15 min", rows("/rest/reports/time/By%20author"));

    // work logged later shows once the report is recalculated
    item("root", "Testing", from + 4 * DAY, 15);
    // The new item is not counted yet, because the saved data stays as it was until a
    // recalculation.
    Assert.assertEquals("1h 15m, 1h, 2 hours 15 min", rows("/rest/reports/time/By%20author"));
    ok("POST", "/rest/reports/time/By%20author/recalculate", null);
    // root now has 60 + 15 = 75 min, "1h 15m", and the total is 150 min, "2 hours 30 min".
    Assert.assertEquals("1h 15m, 1h 15m, 2 hours 30 min", rows("/rest/reports/time/By%20author"));

    HttpURLConnection export = call("GET", "/export/exportReport?type=time&name=By+author", null);
    Assert.assertEquals("text/csv; charset=UTF-8", export.getHeaderField("Content-Type"));
    String[] lines = read(export).split("\r\n");
    // One header line plus the four work items in the period (60, 30, 45 and 15 min).
    Assert.assertEquals(5, lines.length);
    Assert.assertTrue(lines[0], lines[0].contains("\"duration\""));

    ok("DELETE", "/rest/reports/time/By%20author", null);
    Assert.assertEquals(404, call("GET", "/rest/reports/time/By%20author/bean", null).getResponseCode());
  }

  /**
   * A time report's period takes in work dated at its very start and at its very end.
   */
  @Test
  public void timeReportTakesInWorkAtTheEndsOfItsPeriod() throws Exception {
    // The period runs from day 2 to day 3 exactly.
    ok("PUT", "/rest/reports/time", "<timeReport name=\"Ends\" query=\"project: RP\" from=\"" + (from + 2 * DAY) + "\" to=\"" + (from + 3 * DAY) + "\" groupBy=\"WORK_TYPE\"/>");
    // Both end points count: dev's 30 min at day 2 and 45 min at day 3 make 75 min, "1 hour 15
    // min"; root's items at day 1 and day 4 are left out.
    Assert.assertEquals("30m, 45m, 1 hour 15 min", rows("/rest/reports/time/Ends"));
  }

  /**
   * The report workspace's pages are the new UI's: their old addresses lead there; the time
   * report's grouping options stay with the REST API (by author, by the fields of the projects;
   * by work type only while its feature flag is on), and so do the cumulative flow's series.
   */
  @Test
  public void reportAddressesLeadToTheReportsPage() throws Exception {
    Assert.assertEquals("/reports", redirect("/rest/reports"));
    Assert.assertEquals("/reports/issueDistribution/Mine", redirect("/rest/reports/matrix/Mine"));
    Assert.assertEquals("/reports/", redirect("/rest/reports/flatDistribution/Mine"));
    String options = ok("GET", "/rest/reports/timeReports/possibleGroupByCategories", null);
    // Author grouping comes first and is followed directly by the State field, and there is no
    // work type option.
    Assert.assertTrue(options, options.contains("<option name=\"work author\" id=\"WORK_AUTHOR\"/><option name=\"State\"") && !options.contains("WORK_TYPE"));
    // The series a cumulative flow report may show for a field, the states with their
    // resolved flag
    String series = ok("GET", "/rest/reports/cumulativeFlowReports/availableSeries?customField=State", null);
    Assert.assertTrue(series, series.contains("<presentation>Open</presentation><color>0</color><resolved>false</resolved>") && series.contains("<presentation>Fixed</presentation><color>0</color><resolved>true</resolved>"));
  }

  /**
   * Asserts a 302 and returns the Location path without its scheme and host.
   */
  private static String redirect(String path) throws Exception {
    HttpURLConnection get = ProgramServer.get(path);
    Assert.assertEquals(path, 302, get.getResponseCode());
    String location = get.getHeaderField("Location");
    return location.substring(location.indexOf('/', "http://".length()));
  }

  /**
   * An issue distribution report (type "matrix") made from the workspace's bean counts the
   * query's issues per (state, type) cell; its export writes the cells; its data view shows the
   * print page's table, sorted by the sort orders its bean carries.
   */
  @Test
  public void issueDistributionCountsIssuesPerCell() throws Exception {
    // Posted as a `timeReport` element with State columns and Type rows.
    ok("PUT", "/rest/reports/matrix", "<timeReport name=\"Distribution\" query=\"project: RP\" xAxis=\"State\" yAxis=\"Type\"/>");
    ready("/rest/reports/matrix/Distribution");
    Assert.assertTrue(ok("GET", "/rest/reports/matrix/Distribution/bean", null).contains("xAxis=\"State\" yAxis=\"Type\""));
    // Columns are Submitted and Open. Feature is 0 and 1 (RP-3), and Bug is 1 and 1 (RP-1 and
    // RP-2).
    Assert.assertEquals(",\"Submitted\",\"Open\"\r\n\"Feature\",\"0\",\"1\"\r\n\"Bug\",\"1\",\"1\"\r\n", ok("GET", "/export/exportReport?type=matrix&name=Distribution", null));
    // Each row ends with its total, and so does the Total row (1 + 2 = 3); with COUNT_INDEX_ASC,
    // Feature (1) comes before Bug (2).
    Assert.assertEquals("Feature 0 1 1 Bug 1 1 2 Total 1 2 3", grid(ok("GET", "/rest/reports/matrix/Distribution/dataView", null)));
    Assert.assertEquals(grid(ok("GET", "/rest/reports/matrix/Distribution/print", null)), grid(ok("GET", "/rest/reports/matrix/Distribution/dataView", null)));
    String bean = ok("GET", "/rest/reports/matrix/Distribution/bean", null);
    Assert.assertTrue(bean, bean.contains("xSortOrder=\"COUNT_INDEX_ASC\" ySortOrder=\"COUNT_INDEX_ASC\""));
    // Sends back the whole bean, changing only the row sort order.
    ok("POST", "/rest/reports/matrix/Distribution", bean.replace("ySortOrder=\"COUNT_INDEX_ASC\"", "ySortOrder=\"DISPLAY_NAME_DESC\""));
    ready("/rest/reports/matrix/Distribution");
    Assert.assertEquals("Bug 1 1 2 Feature 0 1 1 Total 1 2 3", grid(ok("GET", "/rest/reports/matrix/Distribution/dataView", null)));
  }

  /**
   * A matrix report page's table body as text: each row's axis value and counts.
   */
  private static String grid(String page) {
    // Everything from the end of the header to the end of the table (body and footer); tags become
    // spaces and whitespace runs collapse to one space.
    int body = page.indexOf("</thead>");
    return page.substring(body, page.indexOf("</table>", body)).replaceAll("<[^>]*>", " ").trim().replaceAll("\\s+", " ");
  }
}
