/*
 * Drives time tracking end to end over HTTP against a server started once for the class. The class
 * setup registers a period field, stores project TT with issue TT-1, and then fills that issue's
 * field defaults. Each test talks to the server through call, ok and read, and spentTime reads the
 * summed field back from the issue's XML. All tests share TT-1. The import test expects nothing to
 * be stored, so only the first test changes the sum.
 */
package jetbrains.youtrack.timetracking.rest;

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
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartui.keyword.PrefixTrees;
import jetbrains.charisma.standalone.Browser;
import jetbrains.charisma.standalone.ProgramServer;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.businessRules.runtime.RuleEngine;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Over HTTP as root (basic credentials, as a REST client signs in): time tracking
 * set up for a project, work items logged, edited and deleted on its issue and summed in its spent
 * time field. The project and its issue are stored raw (the program's constructors need a licence),
 * with a period field "Spent time" the settings name.
 */
public class TimeTrackingRestTest {
  @BeforeClass
  public static void start() throws Exception {
    ProgramServer.startWithBeans();
    // A period field that new projects are given
    ok("PUT", "/rest/admin/customfield/field/Spent%20time?type=period&autoAttached=true", null);
    ((RuleEngine) ServiceLocator.getBean("ruleEngine")).addIgnoreThread();
    // Duplicate processing stays off, and the rule engine ignores this thread, only while the raw
    // entities and their defaults are stored. Both are switched back after the second transaction,
    // so requests made by the tests run as usual.
    IssueImpl.setDuplicatesProcessingEnabled(false);
    // Number 1 together with short name TT gives the id TT-1 that every REST path below uses.
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity project = DnqUtils.getCurrentTransientSession().newEntity("Project");
        PrimitiveAssociationSemantics.set(project, "name", "Tracked", String.class);
        PrimitiveAssociationSemantics.set(project, "shortName", "TT", String.class);
        Entity issue = DnqUtils.getCurrentTransientSession().newEntity("Issue");
        AggregationAssociationSemantics.setManyToOne(project, "issues", "project", issue);
        DirectedAssociationSemantics.setToOne(issue, "reporter", UserImpl.findUser("root"));
        PrimitiveAssociationSemantics.set(issue, "numberInProject", 1L, Long.class);
        PrimitiveAssociationSemantics.set(issue, "summary", "Tracked work", String.class);
        PrimitiveAssociationSemantics.set(issue, "votes", 0, Integer.class);
      }
    });
    // The defaults are set in a separate transaction, after the project and its issue exist. The
    // project's first issue is its only one, and each field's prototype writes that field's
    // default values into it.
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // the default values of the fields the new project was given, as a new issue takes them
        Entity project = ProjectImpl.findProject("TT");
        for (Entity field : AssociationSemantics.getToMany(project, "fields")) {
          Entity prototype = AssociationSemantics.getToOne(field, "prototype");
          ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).setValues(QueryOperations.getFirst(AssociationSemantics.getToMany(project, "issues")), ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getDefaultValues(field), prototype);
        }
      }
    });
    ((RuleEngine) ServiceLocator.getBean("ruleEngine")).removeIgnoreThread();
    // The prefix trees are initialised only after the issue and its field values exist.
    IssueImpl.setDuplicatesProcessingEnabled(true);
    ((PrefixTrees) ServiceLocator.getBean("prefixTrees")).init();
  }

  /**
   * The project's settings turn time tracking on with its period field as spent time; a work
   * type made by the administrator is attached to the project. A work item logged on the
   * issue goes to its spent time; edited, the sum follows; the work command logs another; deleted,
   * it leaves the sum.
   */
  @Test
  public void workItemsAreLoggedEditedAndDeleted() throws Exception {
    ok("PUT", "/rest/admin/project/TT/timetracking", "<settings enabled=\"true\"><spentTime name=\"Spent time\"/></settings>");
    Assert.assertTrue(ok("GET", "/rest/admin/project/TT/timetracking", null).contains("<spentTime name=\"Spent time\""));
    // The work type's id is taken from the Location header as the text after its last slash, so a
    // Location ending in /worktype/abc gives abc.
    String location = call("POST", "/rest/admin/timetracking/worktype", "<workType><name>Development</name></workType>").getHeaderField("Location");
    String typeId = location.substring(location.lastIndexOf('/') + 1);
    // Attaching the type to TT is what lets work items on TT-1 name it. A type left unattached is
    // refused, as the import test shows.
    ok("PUT", "/rest/admin/project/TT/timetracking/worktype/" + typeId, null);
    Assert.assertTrue(ok("GET", "/rest/admin/project/TT/timetracking/worktype", null).contains("<name>Development</name>"));

    // The create is expected to answer 201, so it goes through call, and the response body serves
    // as the failure message.
    HttpURLConnection created = call("POST", "/rest/issue/TT-1/timetracking/workitem", "<workItem><duration>90</duration><description>first</description><worktype><name>Development</name></worktype></workItem>");
    Assert.assertEquals(read(created), 201, created.getResponseCode());
    String listed = ok("GET", "/rest/issue/TT-1/timetracking/workitem", null);
    // The item's own URL is the url attribute of the first workItem in the listing, limited to
    // paths under /rest/. It is used later to edit and delete that item.
    Matcher url = Pattern.compile("<workItem url=\"(/rest/[^\"]*)\"").matcher(listed);
    Assert.assertTrue(listed, url.find());
    String item = url.group(1);
    Assert.assertTrue(listed, listed.contains("<duration>90</duration>") && listed.contains("<name>Development</name>") && listed.contains("<author login=\"root\""));
    // Durations are minutes, and the field shows them as a period: 90 reads back as 1h30m.
    Assert.assertEquals("1h30m", spentTime());

    // The new duration replaces the old one, so the sum is 2h rather than 3h30m.
    ok("PUT", item, "<workItem><duration>120</duration></workItem>");
    Assert.assertEquals("2h", spentTime());
    // The work command adds a second item of 1d described as review. The listing shows it stored
    // as 480 minutes, so the sum is 480 + 120 = 1d2h.
    ok("POST", "/rest/issue/TT-1/execute?command=" + URLEncoder.encode("work 1d review", "UTF-8"), null);
    Assert.assertEquals("1d2h", spentTime());
    Assert.assertTrue(ok("GET", "/rest/issue/TT-1/timetracking/workitem", null).contains("<duration>480</duration><description>review</description>"));
    // Only the 480-minute item is left, which shows as 1d.
    ok("DELETE", item, null);
    Assert.assertEquals("1d", spentTime());
  }

  /**
   * An imported work item of a work type the project does not use is reported and not stored.
   */
  @Test
  public void importedWorkItemOfAnUnusedTypeIsNotStored() throws Exception {
    // Tracking is enabled here too, so this test does not depend on the first one having run.
    ok("PUT", "/rest/admin/project/TT/timetracking", "<settings enabled=\"true\"><spentTime name=\"Spent time\"/></settings>");
    // The Unused type is created but never attached to TT.
    call("POST", "/rest/admin/timetracking/worktype", "<workType><name>Unused</name></workType>");
    HttpURLConnection imported = call("PUT", "/rest/import/issue/TT-1/workitems", "<workItems><workItem><date>1000</date><duration>15</duration><description>unused type</description>"
        + "<author login=\"root\"/><worktype><name>Unused</name></worktype></workItem></workItems>");
    // A failing import answers 400, which call reports without failing first.
    Assert.assertEquals(400, imported.getResponseCode());
    // The description is the marker a stored item would show in the listing.
    Assert.assertFalse(ok("GET", "/rest/issue/TT-1/timetracking/workitem", null).contains("unused type"));
  }

  /**
   * The work schedule page names the week's days from Sunday and saves the working week
   * chosen there.
   */
  @Test
  public void workSchedulePageSavesTheWorkingWeek() throws Exception {
    Browser root = Browser.signIn("root", "root");
    String page = root.open("/workSchedule");
    Assert.assertTrue(page, page.contains("<li _id=\"SUNDAY\">") && page.contains("<span>Sunday</span>") && page.contains("<span>Saturday</span>"));
    // The select event sends six enum names separated by commas, and the REST settings then report
    // six days a week.
    root.event("SmartAdmin.WorkSchedule.workDaysOfWeek:Select", "SmartAdmin.WorkSchedule.workDaysOfWeek", "MONDAY,TUESDAY,WEDNESDAY,THURSDAY,FRIDAY,SATURDAY");
    Assert.assertTrue(ok("GET", "/rest/admin/timetracking", null).contains("<daysAWeek>6</daysAWeek>"));
  }

  /**
   * Takes the text of the value element right after the Spent time name attribute. The whole issue
   * XML becomes the failure message when no value is found, so an empty field fails instead of
   * returning null.
   */
  private static String spentTime() throws Exception {
    String issue = ok("GET", "/rest/issue/TT-1", null);
    Matcher value = Pattern.compile("name=\"Spent time\"><value>([^<]*)</value>").matcher(issue);
    Assert.assertTrue(issue, value.find());
    return value.group(1);
  }
}
