package jetbrains.youtrack.workflow.ui.admin;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import javax.xml.bind.JAXB;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import jetbrains.charisma.customfields.predefined.BaseSuppliedField;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistence.customfields.requirement.TypeRequirement;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.standalone.Browser;
import jetbrains.charisma.standalone.ProgramServer;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.businessRules.runtime.RuleEngine;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.workflow.checker.NoSuchFieldProblem;
import jetbrains.youtrack.workflow.model.StatelessOnScheduleRule;
import jetbrains.youtrack.workflow.persistent.WorkflowImpl;

import org.apache.commons.io.IOUtils;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.Scheduler;

/**
 * Workflows over HTTP behind the licence check. Root imports workflow packages (in the
 * import dialog of the workflows page, or uploaded to the workflow REST resource), attaches and
 * detaches them in the page's dialog, edits a rule in the internal editor and downloads the
 * package; the attached rules, loaded from their scripts, act on the project's issues. The project
 * and its issues are stored raw (the licence refuses them); "viewer" is a user without the
 * permission.
 */
public class WorkflowsTest {
  private static final String VIEWER = "Basic " + Base64.getEncoder().encodeToString("viewer:viewer".getBytes(StandardCharsets.UTF_8));
  private static final String MARK = "var rule = new StatelessRule(\"mark\", Event.BEFORE_FLUSH, new Guard({guard: function(ctx) {\n"
      + "  return ctx.issue.isChanged(\"summary\");\n"
      + "}}), new Action({action: function(ctx) {\n"
      + "  ctx.issue.set(\"description\", \"%s \" + ctx.issue.get(\"summary\"));\n"
      + "}}));\n";

  @BeforeClass
  public static void start() throws Exception {
    ProgramServer.startWithBeans();
    ((RuleEngine) ServiceLocator.getBean("ruleEngine")).addIgnoreThread();
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        try {
          ProjectImpl.checkLicense(null);
          Assert.fail();
        } catch (ConstraintsValidationException e) {
          Assert.assertTrue(e.getMessage(), e.getMessage().contains("Can t create project due to license restrictions"));
        }
        Entity project = DnqUtils.getCurrentTransientSession().newEntity("Project");
        PrimitiveAssociationSemantics.set(project, "name", "Flow", String.class);
        PrimitiveAssociationSemantics.set(project, "shortName", "FL", String.class);
        DirectedAssociationSemantics.setToOne(project, "leader", UserImpl.findUser("root"));
        Entity state = ((BaseSuppliedField) ServiceLocator.getBean("issueState")).getPrototype();
        ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(state, "AbstractCustomFieldPrototype")).getType(state).getProjectCustomField(project, state);
        Entity viewer = UserImpl.constructor("viewer", true);
        PrimitiveAssociationSemantics.setHashed(viewer, "password", "viewer");
      }
    });
    IssueImpl.setDuplicatesProcessingEnabled(false);
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        issue(1, "First");
        PrimitiveAssociationSemantics.set(UserImpl.findUser("viewer"), "banned", false, Boolean.class);
      }
    });
    IssueImpl.setDuplicatesProcessingEnabled(true);
    ((RuleEngine) ServiceLocator.getBean("ruleEngine")).removeIgnoreThread();
  }

  /**
   * The package imported in the import dialog is listed, attached to the project in the
   * dialog of the workflows page, its rule script changed in the internal editor's form, downloaded with the
   * changed script, and detached again in the dialog.
   */
  @Test
  public void workflowIsImportedAttachedEditedExportedAndDetached() throws Exception {
    Map<String, String> entries = new LinkedHashMap<String, String>();
    entries.put("flow.mps", "<model/>");
    entries.put("mark.js", String.format(MARK, "was"));
    entries.put("mark.html", "<p>marks renamed issues</p>");
    Browser root = Browser.signIn("root", "root");
    root.open("/workflows");
    root.event("SmartAdmin.Workflows.uploadWorkflow:click");
    root.eventWithFile("SmartAdmin.Workflows.uwd:methodCall_save", "SmartAdmin.Workflows.uwd.uploadedFile", "flow.zip", zip(entries));
    Assert.assertTrue(root.open("/workflows").contains("href=\"/workflowDistributive/flow.zip\""));
    Assert.assertTrue(root.open("/viewWorkflow/flow").contains("<p>marks renamed issues</p>"));
    root.open("/workflows");
    Assert.assertTrue(root.event("SmartAdmin.Workflows.wfc.attach:click", "__COMPONENT_PARAMS__", id(workflow("flow"))).contains("Attach workflow <span class=\"bold\">flow</span>"));
    root.event("SmartAdmin.Workflows.wfc.SelectProjectsDialog:methodCall_save", "SmartAdmin.Workflows.wfc.SelectProjectsDialog.selectProjects", id(project()));
    Assert.assertTrue(read(ProgramServer.get("/rest/workflow", ProgramServer.ROOT)).contains("<rule name=\"mark\"><projects><project>Flow</project></projects></rule>"));

    root.open("/editWorkflowInternal/flow");
    Assert.assertTrue(root.event("SmartAdmin.EditWorkflowInternal.save:click", "SmartAdmin.EditWorkflowInternal.wfName", "flow", "SmartAdmin.EditWorkflowInternal.rfScript_0", String.format(MARK, "now")).contains("Saved"));
    Map<String, String> downloaded = unzip(ProgramServer.get("/workflowDistributive/flow.zip", ProgramServer.ROOT));
    entries.put("mark.js", String.format(MARK, "now"));
    Assert.assertEquals(new TreeMap<String, String>(entries), downloaded);

    root.open("/workflows");
    root.event("SmartAdmin.Workflows.wfc.attach:click", "__COMPONENT_PARAMS__", id(workflow("flow")));
    root.event("SmartAdmin.Workflows.wfc.SelectProjectsDialog:methodCall_save", "SmartAdmin.Workflows.wfc.SelectProjectsDialog.selectProjects", "");
    Assert.assertTrue(read(ProgramServer.get("/rest/workflow", ProgramServer.ROOT)).contains("<rule name=\"mark\"><projects/></rule>"));
  }

  /**
   * A rule added in the internal editor and saved is the same rule, under the name its script
   * gives, after the next save.
   */
  @Test
  public void ruleAddedInTheEditorIsKeptByTheNextSave() throws Exception {
    String first = String.format(MARK, "first").replace("\"mark\"", "\"first\"");
    String second = String.format(MARK, "second").replace("\"mark\"", "\"second\"");
    Assert.assertEquals(200, upload(ProgramServer.ROOT, "twice", Collections.singletonMap("first.js", first), "").getResponseCode());
    Browser root = Browser.signIn("root", "root");
    root.open("/editWorkflowInternal/twice");
    root.event("SmartAdmin.EditWorkflowInternal.addRule:click");
    String[] form = {"SmartAdmin.EditWorkflowInternal.wfName", "twice", "SmartAdmin.EditWorkflowInternal.rfScript_0", first, "SmartAdmin.EditWorkflowInternal.rfScript_1", second};
    Assert.assertTrue(root.event("SmartAdmin.EditWorkflowInternal.save:click", form).contains("Saved"));
    Map<String, String> saved = rules("twice");
    Assert.assertTrue(saved.toString(), saved.containsValue("second"));
    Assert.assertTrue(root.event("SmartAdmin.EditWorkflowInternal.save:click", form).contains("Saved"));
    Assert.assertEquals(saved, rules("twice"));
  }

  /**
   * The rules of a package imported into the project act on its issues: a stateless rule on an
   * issue changed over REST; a state machine on a new issue, which it puts in its initial state and
   * moves on when its timer fires from the scheduled events queue; an on-schedule rule, run by
   * Quartz on the issues its where clause selects. Deleting the workflow stops its rules.
   */
  @Test
  public void attachedRulesActOnTheProjectsIssues() throws Exception {
    Map<String, String> entries = new LinkedHashMap<String, String>();
    entries.put("rules.mps", "<model/>");
    entries.put("stamp.js", String.format(MARK, "stamped").replace("\"mark\"", "\"stamp\""));
    entries.put("lifecycle.js", "var rule = new StateMachine(\"lifecycle\", \"State\");\n"
        + "var open = rule.getState(true, \"Open\");\n"
        + "open.addTransition(open.createTimeEvent(rule, 1000), null, null, rule.getState(true, \"In Progress\"));\n");
    entries.put("nightly.js", "var rule = new StatelessOnScheduleRule(\"nightly\", Event.CRON, \"* * * * * ?\", new IWhere({build: function(project) {\n"
        + "  return new WhereBuilder(project).eq(\"summary\", \"Scheduled\");\n"
        + "}}), new Action({action: function(ctx) {\n"
        + "  ctx.issue.set(\"description\", \"seen at night\");\n"
        + "}}));\n");
    Assert.assertEquals(200, upload(ProgramServer.ROOT, "rules", entries, "?autoAttachNewRulesToProjectId=FL").getResponseCode());

    HttpURLConnection rename = ProgramServer.get("/rest/issue/FL-1?summary=Renamed", ProgramServer.ROOT);
    rename.setRequestMethod("POST");
    Assert.assertEquals(200, rename.getResponseCode());
    Assert.assertTrue(read(ProgramServer.get("/rest/issue/FL-1", ProgramServer.ROOT)).contains("stamped Renamed"));

    IssueImpl.setDuplicatesProcessingEnabled(false);
    try {
      _Txn.run(new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          issue(2, "Planned");
          issue(3, "Scheduled");
        }
      });
    } finally {
      IssueImpl.setDuplicatesProcessingEnabled(true);
    }
    Assert.assertTrue(eventually("/rest/issue/FL-2", "In Progress"));
    Assert.assertTrue(eventually("/rest/issue/FL-3", "seen at night"));
    Assert.assertFalse(read(ProgramServer.get("/rest/issue/FL-2", ProgramServer.ROOT)).contains("seen at night"));

    HttpURLConnection delete = ProgramServer.get("/rest/workflow/rules", ProgramServer.ROOT);
    delete.setRequestMethod("DELETE");
    Assert.assertEquals(200, delete.getResponseCode());
    Assert.assertEquals(0, ((Scheduler) ServiceLocator.getBean("quartzScheduler")).getJobNames(StatelessOnScheduleRule.QUARTZ_GROUP_NAME).length);
  }

  /**
   * The workflow editor's REST on an uploaded package: the application version, whether the
   * package may be edited, the type model with the project's fields and bundles, the package's
   * model and its distributive. The viewer may neither edit it nor read the types.
   */
  @Test
  public void workflowEditorRestServesVersionTypesAndModel() throws Exception {
    Map<String, String> entries = new LinkedHashMap<String, String>();
    entries.put("tools.mps", "<model name=\"tools\"/>");
    entries.put("tool.js", String.format(MARK, "tool").replace("\"mark\"", "\"tool\""));
    Assert.assertEquals(200, upload(ProgramServer.ROOT, "tools", entries, "").getResponseCode());
    Assert.assertTrue(read(ProgramServer.get("/rest/workflow/version", ProgramServer.ROOT)).contains("<version application=\"Charisma\""));
    Assert.assertEquals(200, ProgramServer.get("/rest/workflow/editable?workflowName=tools", ProgramServer.ROOT).getResponseCode());
    String types = read(ProgramServer.get("/rest/workflow/types?projectId=FL", ProgramServer.ROOT));
    Assert.assertTrue(types, types.contains("<bundle name=\"States\" bundleTypeRestPath=\"/admin/customfield/stateBundle/\"><values><value>Submitted</value>"));
    Assert.assertTrue(types, types.contains("<class name=\"State\">"));
    Assert.assertEquals("<model name=\"tools\"/>", read(ProgramServer.get("/rest/workflow/model?workflowName=tools", ProgramServer.ROOT)));
    HttpURLConnection distributive = ProgramServer.get("/rest/workflow/distributive/tools.zip", ProgramServer.ROOT);
    Assert.assertEquals("<model name=\"tools\"/>", read(distributive));
    Assert.assertEquals("attachment; filename=\"tools.zip\"", distributive.getHeaderField("Content-Disposition"));

    Assert.assertEquals(403, ProgramServer.get("/rest/workflow/editable?workflowName=tools", VIEWER).getResponseCode());
    Assert.assertEquals(403, ProgramServer.get("/rest/workflow/types", VIEWER).getResponseCode());
  }

  /**
   * A package without a model is stored read only, and the editor is told it may not edit it.
   */
  @Test
  public void workflowWithoutModelIsNotEditable() throws Exception {
    Assert.assertEquals(200, upload(ProgramServer.ROOT, "plain", Collections.singletonMap("plain.js", String.format(MARK, "plain").replace("\"mark\"", "\"plain\"")), "").getResponseCode());
    Assert.assertEquals(403, ProgramServer.get("/rest/workflow/editable?workflowName=plain", ProgramServer.ROOT).getResponseCode());
  }

  /**
   * A user who may neither administer nor update projects gets neither the workflows page nor
   * an import.
   */
  @Test
  public void userWithoutThePermissionIsRefused() throws Exception {
    Assert.assertEquals(403, ProgramServer.get("/workflows", VIEWER).getResponseCode());
    HttpURLConnection upload = upload(VIEWER, "refused", Collections.singletonMap("a.js", "var rule;"), "");
    Assert.assertEquals(403, upload.getResponseCode());
    Assert.assertTrue(IOUtils.toString(upload.getErrorStream(), "UTF-8").contains("You have no rights to create workflows"));
  }

  /**
   * The problem of a rule that reads a field the project lacks names the type, the field and the
   * project.
   */
  @Test
  public void missingFieldProblemNamesTheFieldAndTheProject() throws Exception {
    final TypeRequirement type = JAXB.unmarshal(new StringReader("<type name=\"Issue\"><field name=\"Sprint\"><type name=\"String\"/></field></type>"), TypeRequirement.class);
    Assert.assertEquals("<span class=\"bold\">Issue</span> has no field <span class=\"bold\">Sprint</span> in project <span class=\"bold\">Flow</span>", _Txn.eval(new _FunctionTypes._return_P0_E0<String>() {
      public String invoke() {
        return new NoSuchFieldProblem(null, ProjectImpl.findProject("FL"), type, type.getFields().iterator().next()).getMessage();
      }
    }));
  }

  /**
   * Reads the issue over REST until it holds the text, for at most ten seconds.
   */
  private static boolean eventually(String issue, String text) throws Exception {
    for (int i = 0; i < 100; i++) {
      if (read(ProgramServer.get(issue, ProgramServer.ROOT)).contains(text)) {
        return true;
      }
      Thread.sleep(100);
    }
    return false;
  }

  /**
   * An issue of the project as an import stores it, with the default values of the project's fields.
   */
  private static void issue(long number, String summary) {
    Entity project = ProjectImpl.findProject("FL");
    Entity issue = DnqUtils.getCurrentTransientSession().newEntity("Issue");
    AggregationAssociationSemantics.setManyToOne(project, "issues", "project", issue);
    DirectedAssociationSemantics.setToOne(issue, "reporter", UserImpl.findUser("root"));
    DirectedAssociationSemantics.setToOne(issue, "updatedBy", UserImpl.findUser("root"));
    PrimitiveAssociationSemantics.set(issue, "numberInProject", number, Long.class);
    PrimitiveAssociationSemantics.set(issue, "votes", 0, Integer.class);
    PrimitiveAssociationSemantics.set(issue, "created", 1000L, Long.class);
    PrimitiveAssociationSemantics.set(issue, "updated", 1000L, Long.class);
    PrimitiveAssociationSemantics.set(issue, "summary", summary, String.class);
    for (Entity field : AssociationSemantics.getToMany(project, "fields")) {
      Entity prototype = AssociationSemantics.getToOne(field, "prototype");
      ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).setValues(issue, ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getDefaultValues(field), prototype);
    }
  }

  private static Entity workflow(final String name) {
    return _Txn.eval(new _FunctionTypes._return_P0_E0<Entity>() {
      public Entity invoke() {
        return WorkflowImpl.find(name);
      }
    });
  }

  /**
   * The ids of the workflow's rules with their names.
   */
  private static Map<String, String> rules(final String workflow) {
    return _Txn.eval(new _FunctionTypes._return_P0_E0<Map<String, String>>() {
      public Map<String, String> invoke() {
        Map<String, String> rules = new TreeMap<String, String>();
        for (Entity rule : AssociationSemantics.getToMany(WorkflowImpl.find(workflow), "rules")) {
          rules.put(id(rule), PrimitiveAssociationSemantics.get(rule, "name", String.class, null));
        }
        return rules;
      }
    });
  }

  private static Entity project() {
    return _Txn.eval(new _FunctionTypes._return_P0_E0<Entity>() {
      public Entity invoke() {
        return ProjectImpl.findProject("FL");
      }
    });
  }

  /**
   * The id the pages give an entity in their parameters.
   */
  private static String id(Entity entity) {
    return ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(entity);
  }

  /**
   * Posts a workflow package as a file upload to the workflow REST resource.
   */
  private static HttpURLConnection upload(String authorization, String name, Map<String, String> entries, String query) throws Exception {
    HttpURLConnection connection = ProgramServer.get("/rest/workflow" + query, authorization);
    connection.setRequestMethod("POST");
    connection.setDoOutput(true);
    connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=XX");
    try (OutputStream out = connection.getOutputStream()) {
      out.write(("--XX\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name + ".zip\"\r\nContent-Type: application/zip\r\n\r\n").getBytes(StandardCharsets.UTF_8));
      out.write(zip(entries));
      out.write("\r\n--XX--\r\n".getBytes(StandardCharsets.UTF_8));
    }
    connection.getResponseCode();
    return connection;
  }

  private static byte[] zip(Map<String, String> entries) throws Exception {
    ByteArrayOutputStream zip = new ByteArrayOutputStream();
    try (ZipOutputStream out = new ZipOutputStream(zip)) {
      for (Map.Entry<String, String> entry : entries.entrySet()) {
        out.putNextEntry(new ZipEntry(entry.getKey()));
        out.write(entry.getValue().getBytes(StandardCharsets.UTF_8));
      }
    }
    return zip.toByteArray();
  }

  private static String read(HttpURLConnection connection) throws Exception {
    Assert.assertEquals(200, connection.getResponseCode());
    return IOUtils.toString(connection.getInputStream(), "UTF-8");
  }

  private static Map<String, String> unzip(HttpURLConnection connection) throws Exception {
    Assert.assertEquals(200, connection.getResponseCode());
    Map<String, String> entries = new TreeMap<String, String>();
    try (ZipInputStream in = new ZipInputStream(connection.getInputStream())) {
      for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
        entries.put(entry.getName(), IOUtils.toString(in, "UTF-8"));
      }
    }
    return entries;
  }
}
