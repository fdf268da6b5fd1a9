/*
 * Drives the JIRA import end to end. start() fills a JiraStandIn server with one user, project JR
 * and its constants, plus two issues carrying a comment, a link and an attachment, then starts
 * that server and the application. The first test configures the integration through the admin
 * screen and runs the import job three times, storing raw entities between runs before checking
 * the imported data. The second test calls JiraImportUtil.findOrCreateUser directly.
 */
package jetbrains.charisma.admin;

import java.util.Calendar;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import jetbrains.charisma.jira.client.soap.JiraSoapAsyncProcessor;
import jetbrains.charisma.jira.client.soap.RemoteAttachment;
import jetbrains.charisma.jira.client.soap.RemoteComment;
import jetbrains.charisma.jira.client.soap.RemoteCustomFieldValue;
import jetbrains.charisma.jira.client.soap.RemoteIssue;
import jetbrains.charisma.jira.client.soap.RemoteIssueLink;
import jetbrains.charisma.jira.client.soap.RemoteIssueLinkType;
import jetbrains.charisma.jira.client.soap.RemoteIssueType;
import jetbrains.charisma.jira.client.soap.RemotePriority;
import jetbrains.charisma.jira.client.soap.RemoteProject;
import jetbrains.charisma.jira.client.soap.RemoteResolution;
import jetbrains.charisma.jira.client.soap.RemoteStatus;
import jetbrains.charisma.jira.client.soap.RemoteUser;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.youtrack.links.persistent.IssueLinkPrototypeUtil;
import jetbrains.charisma.standalone.Browser;
import jetbrains.charisma.standalone.ProgramServer;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.businessRules.runtime.RuleEngine;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import standins.JiraStandIn;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The JIRA integration screen and its import job against a JIRA stand-in on loopback.
 */
public class JiraImportTest {
  /**
   * Shared by both tests and stopped once in stop().
   */
  private static JiraStandIn jira;

  @BeforeClass
  public static void start() throws Exception {
    jira = new JiraStandIn("admin", "secret");
    RemoteUser admin = new RemoteUser();
    admin.setName("admin");
    admin.setFullname("Jira Admin");
    admin.setEmail("admin@jira.example");
    jira.addUser(admin);
    RemoteProject project = new RemoteProject();
    project.setKey("JR");
    project.setName("Jira project");
    project.setLead("admin");
    jetbrains.charisma.jira.client.soap.RemotePermissionScheme scheme = new jetbrains.charisma.jira.client.soap.RemotePermissionScheme();
    scheme.setPermissionMappings(new jetbrains.charisma.jira.client.soap.RemotePermissionMapping[0]);
    project.setPermissionScheme(scheme);
    jira.addProject(project);
    // The issues below refer to these ids: type "1" is Bug, priority "3" is Major and status "1"
    // is Open.
    jira.setConstants(new RemoteIssueType[]{named(new RemoteIssueType(), "1", "Bug")}, new RemotePriority[]{named(new RemotePriority(), "3", "Major")},
        new RemoteResolution[]{named(new RemoteResolution(), "1", "Fixed")}, new RemoteStatus[]{named(new RemoteStatus(), "1", "Open")});
    for (int number = 1; number <= 2; number++) {
      RemoteIssue issue = new RemoteIssue();
      // Ids and keys follow the loop number: issue 1 is id "1001" with key JR-1, and issue 2 is id
      // "1002" with key JR-2. The link and the raw issues stored later use these ids.
      issue.setId("100" + number);
      issue.setKey("JR-" + number);
      issue.setSummary("Jira issue " + number);
      issue.setDescription("Found in the field");
      issue.setType("1");
      issue.setPriority("3");
      issue.setStatus("1");
      issue.setReporter("admin");
      issue.setCreated(Calendar.getInstance());
      issue.setUpdated(Calendar.getInstance());
      issue.setComponents(new jetbrains.charisma.jira.client.soap.RemoteComponent[0]);
      issue.setAffectsVersions(new jetbrains.charisma.jira.client.soap.RemoteVersion[0]);
      issue.setFixVersions(new jetbrains.charisma.jira.client.soap.RemoteVersion[0]);
      // JR-2's first value is of a field its project lacks, its second one of the project's priority
      issue.setCustomFieldValues(number == 1 ? new RemoteCustomFieldValue[0] : new RemoteCustomFieldValue[]{customValue("10098", "Minor"), customValue("10099", "Critical")});
      jira.addIssue(issue);
    }
    RemoteComment comment = new RemoteComment();
    comment.setId("501");
    comment.setAuthor("admin");
    comment.setBody("Seen again today");
    comment.setCreated(Calendar.getInstance());
    jira.addComment("JR-1", comment);
    // Inward and outward names are both "relates to", so the role checked at the end reads the
    // same from either issue.
    RemoteIssueLinkType relates = named(new RemoteIssueLinkType(), "10000", "Relates");
    relates.setInward("relates to");
    relates.setOutward("relates to");
    jira.addLinkType(relates);
    RemoteIssueLink link = new RemoteIssueLink();
    // Links JR-1 (id 1001) to JR-2 (id 1002) through the link type with id "10000".
    link.setSourceId("1001");
    link.setDestinationId("1002");
    link.setLinkTypeId("10000");
    jira.addLink(link);
    RemoteAttachment attachment = new RemoteAttachment();
    attachment.setId("701");
    attachment.setFilename("trace.txt");
    attachment.setMimetype("text/plain");
    // The size matches the five bytes of "trace" in UTF-8.
    attachment.setFilesize(5L);
    attachment.setCreated(Calendar.getInstance());
    jira.addAttachment("JR-2", attachment, "trace".getBytes("UTF-8"));
    // The server starts before the application; its address is read back with getUrl() when the
    // settings are saved, so no address is fixed here.
    jira.start(0);
    ProgramServer.startWithBeans();
  }

  /**
   * Sets id and name and returns the same object, so the constants can be built inline inside
   * array literals.
   */
  private static <T extends jetbrains.charisma.jira.client.soap.RemoteNamedObject> T named(T object, String id, String name) {
    object.setId(id);
    object.setName(name);
    return object;
  }

  /**
   * Wraps a single value for the given custom field id.
   */
  private static RemoteCustomFieldValue customValue(String fieldId, String value) {
    RemoteCustomFieldValue result = new RemoteCustomFieldValue();
    result.setCustomfieldId(fieldId);
    result.setValues(new String[]{value});
    return result;
  }

  @AfterClass
  public static void stop() {
    jira.stop();
  }

  /**
   * The administrator enables the integration on its screen and saves the server's address and
   * account; the screen then lists the server's projects and issue types, and starting the import
   * of a project runs the import job against the server. The job stops at the licence, which
   * refuses the new project with its message; with the project stored raw, it refuses the new
   * issues. Behind that, with the issues stored raw too (under their JIRA ids), the import fills
   * them from the server: summaries, reporter, comments, attachments, links and custom field values,
   * also those after a value of a field the project lacks.
   */
  @Test
  public void theScreenImportsAProjectFromJira() throws Exception {
    Browser root = Browser.signIn("root", "root");
    root.open("/jiraIntegration");
    // Common prefix of the ids of the settings form's fields and events.
    String prefix = "SmartAdmin.JiraIntegration.JiraIntegrationContent.JiraServerSettings.";
    // The response to enabling must contain the URL field, which shows that the settings form now
    // appears.
    String enabled = root.event(prefix + "enableJiraIntegration:click", prefix + "enableJiraIntegration", "true");
    Assert.assertTrue(enabled, enabled.contains(prefix + "jiraUrl"));
    // Saves the server's URL, login and password into the form fields named with the prefix.
    root.event(prefix + "saveJiraSettings:click", prefix + "jiraUrl", jira.getUrl(), prefix + "jiraLogin", "admin", prefix + "jiraPassword", "secret");
    String page = root.open("/jiraIntegration");
    // The option label joins the project name and key; startImport later selects that same label.
    Assert.assertTrue(page, page.contains("<option value=\"Jira project (JR)\">") && page.contains("Bug"));
    // First run: the job ends with the project licence message.
    Assert.assertEquals("Can t create project due to license restrictions projects limit exceeded", startImport(root));

    ((RuleEngine) ServiceLocator.getBean("ruleEngine")).addIgnoreThread();
    // From addIgnoreThread above to removeIgnoreThread below, this thread stores the raw project
    // and issues; the last import runs after that span has ended.
    IssueImpl.setDuplicatesProcessingEnabled(false);
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // name and shortName match the JIRA project's name and key, so later runs use this
        // project, and findProject("JR") looks it up by that key.
        Entity project = DnqUtils.getCurrentTransientSession().newEntity("Project");
        PrimitiveAssociationSemantics.set(project, "name", "Jira project", String.class);
        PrimitiveAssociationSemantics.set(project, "shortName", "JR", String.class);
      }
    });
    // A separate transaction, so the project stored above is committed before its fields are
    // queried.
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // the fields the project was given stay optional, as its raw issues have no values
        for (Entity field : QueryOperations.query(null, "ProjectCustomField", new jetbrains.exodus.query.LinkEqual("project", ProjectImpl.findProject("JR")))) {
          PrimitiveAssociationSemantics.set(field, "canBeEmpty", true, Boolean.class);
        }
        // "10099" is the custom field id of JR-2's second value, so "Critical" is imported as the
        // project's Priority; the value for "10098" has no matching field.
        PrimitiveAssociationSemantics.set(CustomFieldPrototypeImpl.findPrototype("Priority"), "jiraId", "10099", String.class);
      }
    });
    // Second run: the project exists now, and the job stops at the issue licence instead.
    Assert.assertEquals("Can t create issue due to license restrictions issues limit exceeded", startImport(root));
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity project = ProjectImpl.findProject("JR");
        // Raw issues 1 and 2 carry jiraId "1001" and "1002", the server's issue ids, and
        // numberInProject 1 and 2, under which IssueImpl.fromId finds them as JR-1 and JR-2.
        for (long number = 1; number <= 2; number++) {
          Entity issue = DnqUtils.getCurrentTransientSession().newEntity("Issue");
          DirectedAssociationSemantics.setToOne(issue, "project", project);
          PrimitiveAssociationSemantics.set(issue, "numberInProject", number, Long.class);
          PrimitiveAssociationSemantics.set(issue, "jiraId", "100" + number, String.class);
          PrimitiveAssociationSemantics.set(issue, "votes", 0, Integer.class);
          PrimitiveAssociationSemantics.set(issue, "updated", 0L, Long.class);
        }
      }
    });
    ((RuleEngine) ServiceLocator.getBean("ruleEngine")).removeIgnoreThread();
    // Third run: null means getErrorMessage reported no error once the job had ended.
    Assert.assertNull(startImport(root));
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity first = IssueImpl.fromId("JR-1");
        Assert.assertEquals("Jira issue 1", PrimitiveAssociationSemantics.get(first, "summary", String.class, null));
        Assert.assertEquals("admin", PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(first, "reporter"), "login", String.class, null));
        // The comment text is stored as a blob and read back as a string.
        Entity comment = QueryOperations.getFirst(AssociationSemantics.getToMany(first, "comments"));
        Assert.assertEquals("Seen again today", PrimitiveAssociationSemantics.getBlobAsString(comment, "text"));
        Entity attachment = QueryOperations.getFirst(AssociationSemantics.getToMany(IssueImpl.fromId("JR-2"), "attachments"));
        Assert.assertEquals("trace.txt", PrimitiveAssociationSemantics.get(attachment, "name", String.class, null));
        // The roles between JR-1 and JR-2 are turned into a string and searched for the link
        // type's name.
        Assert.assertTrue(String.valueOf(IssueLinkPrototypeUtil.getLinkRolesFromIssueToIssue(first, IssueImpl.fromId("JR-2"))).contains("relates to"));
        // JR-2's Priority reads "Critical": the value for field "10099" reached the project's
        // Priority field even though an unmatched value came before it.
        Assert.assertEquals("Critical", ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(null, "ProjectCustomField")).getValueString(IssueImpl.fromId("JR-2"), ((ProjectImpl) DnqUtils.getPersistentClassInstance(null, "Project")).getProjectCustomField("Priority", ProjectImpl.findProject("JR"))));
      }
    });
  }

  /**
   * A JIRA user whose login has a space is imported under the login with an underscore, and found
   * by it again when imported another time: the user keeps one JIRA user data.
   */
  @Test
  public void aJiraLoginWithASpaceIsFoundAgain() {
    // Only name and email are set, so the login is derived from the name alone.
    final RemoteUser user = new RemoteUser();
    user.setName("jira dev");
    user.setEmail("dev@jira.example");
    // Two rounds, each in its own transaction, so the second lookup runs against the user
    // committed by the first.
    for (int i = 0; i < 2; i++) {
      _Txn.run(new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          Assert.assertEquals("jira_dev", PrimitiveAssociationSemantics.get(JiraImportUtil.findOrCreateUser(user), "login", String.class, null));
        }
      });
    }
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Exactly one JiraUserData has login "jira_dev", so the second call reused the data from
        // the first.
        Assert.assertEquals(1, QueryOperations.getSize(QueryOperations.query(null, "JiraUserData", new jetbrains.exodus.query.PropertyEqual("login", "jira_dev"))));
      }
    });
  }

  /**
   * Starts the import of the project on the screen, as its button does, and returns the error the
   * job reported, or null.
   */
  private static String startImport(Browser root) throws Exception {
    // The page is reopened each time so the event acts on the screen as it is currently rendered.
    root.open("/jiraIntegration");
    // Selects the project by the option label seen on the page and calls startImport.
    root.event("SmartAdmin.JiraIntegration:methodCall_startImport", "SmartAdmin.JiraIntegration.JiraIntegrationContent.JiraImportProject.selectJiraProject", "Jira project (JR)");
    return importError();
  }

  /**
   * Waits for the import job to end and returns the error it reported, or null.
   */
  private static String importError() throws InterruptedException {
    JiraSoapAsyncProcessor processor = (JiraSoapAsyncProcessor) ServiceLocator.getBean("jiraSoapAsyncProcessor");
    // Without this pause, the loop below could see isImporting as false before the job has begun
    // and return at once.
    Thread.sleep(200);
    // Polls every 100 ms for at most 30 s; after the deadline it returns whatever error is set,
    // even if the job is still running.
    for (long deadline = System.currentTimeMillis() + 30000; processor.isImporting() && System.currentTimeMillis() < deadline; ) {
      Thread.sleep(100);
    }
    return processor.getErrorMessage();
  }
}
