package jetbrains.charisma.smartadmin.project2;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import jetbrains.charisma.customfields.simple.string.StringFieldType;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.persistent.RawIssues;
import jetbrains.charisma.standalone.Browser;
import jetbrains.charisma.standalone.ProgramServer;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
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
 * Over HTTP, root signs in and works the administration pages: projects (create refused by the
 * licence, so projects Alpha, Beta, Delta, Epsilon and Zeta are stored raw), a project's tabs,
 * custom field prototypes, value bundles and issue link types. jane holds no administration
 * permission.
 */
public class ProjectAdministrationTest {
  @BeforeClass
  public static void start() throws Exception {
    ProgramServer.startWithBeans();
    ((RuleEngine) ServiceLocator.getBean("ruleEngine")).addIgnoreThread();
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        for (String name : new String[]{"Alpha", "Beta", "Delta", "Epsilon", "Zeta"}) {
          Entity project = DnqUtils.getCurrentTransientSession().newEntity("Project");
          PrimitiveAssociationSemantics.set(project, "name", name, String.class);
          PrimitiveAssociationSemantics.set(project, "shortName", name.substring(0, 2).toUpperCase(), String.class);
          DirectedAssociationSemantics.setToOne(project, "leader", UserImpl.findUser("root"));
          DirectedAssociationSemantics.setToOne(project, "createdBy", UserImpl.findUser("root"));
        }
        UserImpl.constructor("jane", true);
      }
    });
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        PrimitiveAssociationSemantics.set(UserImpl.findUser("jane"), "banned", false, Boolean.class);
        PrimitiveAssociationSemantics.setHashed(UserImpl.findUser("jane"), "password", "jane");
      }
    });
    ((RuleEngine) ServiceLocator.getBean("ruleEngine")).removeIgnoreThread();
  }

  /**
   * The create form shows the licence refusal; a stored project is listed, edited through
   * its main tab, archived from the list and deleted from its page; jane may not do any of it.
   */
  @Test
  public void projectIsEditedArchivedAndDeleted() throws Exception {
    Browser root = Browser.signIn("root", "root");
    root.open("/createProject");
    String refusal = root.event("SmartAdmin.CreateProject.EditProjectMain.saveProject:click", "SmartAdmin.CreateProject.EditProjectMain.projectName", "Gamma", "SmartAdmin.CreateProject.EditProjectMain.shortName", "GA", "SmartAdmin.CreateProject.EditProjectMain.nextIssueNumber", "1", "SmartAdmin.CreateProject.EditProjectMain.projectLead", id("User", "root"));
    assertContains(refusal, "Can t create project due to license restrictions projects limit exceeded");

    assertContains(root.open("/projects"), "Alpha");
    root.open("/editProject/AL");
    String saved = root.event("SmartAdmin.EditProject.EditProjectMain.saveProject:click", "SmartAdmin.EditProject.EditProjectMain.projectName", "Alpha Prime", "SmartAdmin.EditProject.EditProjectMain.shortName", "AL", "SmartAdmin.EditProject.EditProjectMain.projectDescr", "The first", "SmartAdmin.EditProject.EditProjectMain.projectLead", id("User", "jane"));
    assertContains(saved, "Changes have been saved.");
    Assert.assertEquals("<project name=\"Alpha Prime\" id=\"AL\" description=\"The first\" archived=\"false\" lead=\"jane\"", attributes(rest(root, "/rest/admin/project/AL")));

    root.open("/projects");
    assertContains(root.event("SmartAdmin.Projects.projectArchived:click", "__COMPONENT_PARAMS__", id("Project", "AL")), "Project archived");
    assertContains(rest(root, "/rest/admin/project/AL"), "archived=\"true\"");

    Browser jane = Browser.signIn("jane", "jane");
    Assert.assertEquals(403, jane.get("/projects").getResponseCode());
    Assert.assertEquals(403, jane.get("/createProject").getResponseCode());
    jane.open("/editProject/BE");
    assertContains(jane.event("SmartAdmin.EditProject:methodCall_delete", "__param__p", id("Project", "BE")), "You have no enough permissions to delete this project.");
    Assert.assertEquals(403, jane.get("/rest/admin/project/BE").getResponseCode());

    root.open("/editProject/BE");
    assertContains(root.event("SmartAdmin.EditProject:methodCall_delete", "__param__p", id("Project", "BE")), "Project has been deleted.");
    Assert.assertEquals(404, root.get("/rest/admin/project/BE").getResponseCode());
  }

  /**
   * A version made through the REST API is renamed and released on the Versions tab, an
   * individual assignee is added on the Team tab, and the Fields tab lists the fields attached to
   * the project with it; a subsystem is added through the REST API.
   */
  @Test
  public void projectTabsChangeVersionsAssigneesAndFields() throws Exception {
    Assert.assertEquals(201, send("PUT", "/rest/admin/project/AL/version/1.0?description=First&isReleased=false").getResponseCode());
    Assert.assertEquals(201, send("PUT", "/rest/admin/project/AL/subsystem/UI?isDefault=false").getResponseCode());
    Browser root = Browser.signIn("root", "root");
    String page = root.open("/editProject/AL");
    String version = value(page, "SmartAdmin.EditProject.ProjectVersions.edit\" p0=\"");
    assertContains(root.event("SmartAdmin.EditProject.ProjectVersions.edit:click", "__COMPONENT_PARAMS__", version), "value=\"1.0\"");
    root.event("SmartAdmin.EditProject.ProjectVersions.EditVersionDialog.saveVersion:click", "SmartAdmin.EditProject.ProjectVersions.EditVersionDialog.versionName", "1.0.1", "SmartAdmin.EditProject.ProjectVersions.EditVersionDialog.versionDescr", "Patched");
    assertContains(root.event("SmartAdmin.EditProject.ProjectVersions.versionReleased:click", "__COMPONENT_PARAMS__", version), "Version released");
    assertContains(rest(root, "/rest/admin/project/AL/version?showReleased=true"), "<version name=\"1.0.1\" description=\"Patched\" isReleased=\"true\"");
    Assert.assertFalse(rest(root, "/rest/admin/project/AL/version").contains("1.0.1"));

    String team = "SmartAdmin.EditProject.tab_" + id("Project", "AL").replace('-', '_') + "_Team.assigneesPanel";
    root.event(team + ".ubv.addIndividualWhenEmptyLink:click", "__COMPONENT_PARAMS__", value(page, "assigneesPanel.ubv.addIndividualWhenEmptyLink\" p0=\""));
    root.event(team + ".autbd.save:click", team + ".autbd.userSelector", id("User", "jane"));
    assertContains(rest(root, "/rest/admin/project/AL/assignee/individual"), "<user login=\"jane\"");
    assertContains(rest(root, "/rest/admin/project/AL/subsystem"), "<subsystem name=\"UI\" defaultAssignee=\"\" isDefault=\"false\"/>");

    String fields = root.event("SmartAdmin.EditProject.tab_" + id("Project", "AL").replace('-', '_') + "_Fields:methodCall_showFieldList");
    for (String field : new String[]{"Priority", "Type", "State", "Assignee", "Subsystem", "Fix versions"}) {
      assertContains(fields, ">" + field + "</a>");
    }
  }

  /**
   * On Delta's page a version, a build and a subsystem (with its default assignee) are created
   * through their tabs' own dialogs, the subsystem is made the default, and the Assignees tab adds
   * a group and an individual assignee; jane's create click opens no dialog.
   */
  @Test
  public void projectTabDialogsCreateVersionsBuildsSubsystemsAndAssignees() throws Exception {
    Browser root = Browser.signIn("root", "root");
    root.open("/editProject/DE");
    String dialog = "SmartAdmin.EditProject.ProjectVersions.EditVersionDialog";
    assertContains(root.event("SmartAdmin.EditProject.ProjectVersions.createNewVersion:click"), dialog + ".versionName");
    root.event(dialog + ".saveVersion:click", dialog + ".versionName", "2.0", dialog + ".versionDescr", "Second");
    assertContains(rest(root, "/rest/admin/project/DE/version"), "<version name=\"2.0\" description=\"Second\" isReleased=\"false\"");

    dialog = "SmartAdmin.EditProject.ProjectBuilds.EditBuildDialog";
    root.event("SmartAdmin.EditProject.ProjectBuilds.createNewBuild:click");
    assertContains(root.event(dialog + ".saveVersion:click", dialog + ".buildName", "B1"), "(1 total)");

    dialog = "SmartAdmin.EditProject.ProjectSubsystems.EditSubsystemDialog";
    root.event("SmartAdmin.EditProject.ProjectSubsystems.addNewSubsystem:click");
    root.event(dialog + ".saveSubsystem:click", dialog + ".subsystemName", "Core", dialog + ".defaultAssignee", id("User", "root"));
    String page = root.open("/editProject/DE");
    assertContains(page, ">B1</a>");
    root.event("SmartAdmin.EditProject.ProjectSubsystems.setDefaultSubsystem:click", "__COMPONENT_PARAMS__", value(page, "ProjectSubsystems.setDefaultSubsystem\" p0=\""));
    assertContains(rest(root, "/rest/admin/project/DE/subsystem"), "<subsystem name=\"Core\" defaultAssignee=\"root\" isDefault=\"true\"/>");

    String assignees = "SmartAdmin.EditProject.EditProjectAssignees";
    root.event(assignees + ".addAssigneeGroup1:click");
    root.event(assignees + ".SelectGroupsDialog.selectGroupOk:click", assignees + ".SelectGroupsDialog.selectGroupMulti", id("UserGroup", "Reporters"));
    root.event(assignees + ".addAssignee2:click");
    root.event(assignees + ".SelectUserDialog:methodCall_save", "__param__user", id("User", "jane"));
    assertContains(rest(root, "/rest/admin/project/DE/assignee/group"), "<userGroup name=\"Reporters\"");
    assertContains(rest(root, "/rest/admin/project/DE/assignee/individual"), "<user login=\"jane\"");

    Browser jane = Browser.signIn("jane", "jane");
    jane.open("/editProject/DE");
    Assert.assertFalse(jane.event("SmartAdmin.EditProject.ProjectVersions.createNewVersion:click").contains("versionName"));
  }

  /**
   * On Zeta's page the Delete links of the Builds and Versions tabs delete their row's build
   * and version.
   */
  @Test
  public void buildAndVersionAreDeletedFromTheirTabs() throws Exception {
    Assert.assertEquals(201, send("PUT", "/rest/admin/project/ZE/version/3.0?isReleased=false").getResponseCode());
    Browser root = Browser.signIn("root", "root");
    root.open("/editProject/ZE");
    root.event("SmartAdmin.EditProject.ProjectBuilds.createNewBuild:click");
    root.event("SmartAdmin.EditProject.ProjectBuilds.EditBuildDialog.saveVersion:click", "SmartAdmin.EditProject.ProjectBuilds.EditBuildDialog.buildName", "B9");
    String page = root.open("/editProject/ZE");
    assertContains(root.event("SmartAdmin.EditProject.ProjectBuilds.delete:click", "__COMPONENT_PARAMS__", value(page, "ProjectBuilds.delete\" p0=\"")), "Build deleted");
    assertContains(root.event("SmartAdmin.EditProject.ProjectVersions.delete:click", "__COMPONENT_PARAMS__", value(page, "ProjectVersions.delete\" p0=\"")), "Version deleted");
  }

  /**
   * Epsilon's Priority is detached, attached again with its empty text, changed and read back
   * through the REST API; the builds of its fix-build field's bundle are listed by assembly date.
   */
  @Test
  public void projectFieldIsDetachedAttachedAndReadAndBuildsAreListed() throws Exception {
    Assert.assertEquals(200, send("DELETE", "/rest/admin/project/EP/customfield/Priority").getResponseCode());
    Assert.assertEquals(404, send("GET", "/rest/admin/project/EP/customfield/Priority").getResponseCode());
    Assert.assertEquals(201, send("PUT", "/rest/admin/project/EP/customfield/Priority?emptyFieldText=Unsorted").getResponseCode());
    Assert.assertEquals(200, send("POST", "/rest/admin/project/EP/customfield/Priority?emptyFieldText=None").getResponseCode());
    Browser root = Browser.signIn("root", "root");
    assertContains(rest(root, "/rest/admin/project/EP/customfield/Priority"), "<projectCustomField name=\"Priority\" type=\"enum[1]\" emptyText=\"None\"");
    assertContains(rest(root, "/rest/admin/project/EP/customfield"), "<projectCustomField name=\"Priority\" url=\"/rest/admin/project/EP/customfield/Priority\"/>");

    String bundle = value(rest(root, "/rest/admin/project/EP/customfield/Fixed%20in%20build"), "<param name=\"bundle\" value=\"").replace(" ", "%20");
    Assert.assertEquals(201, send("PUT", "/rest/admin/customfield/buildBundle/" + bundle + "/101?assembleDate=2000").getResponseCode());
    Assert.assertEquals(201, send("PUT", "/rest/admin/customfield/buildBundle/" + bundle + "/100?assembleDate=1000").getResponseCode());
    Assert.assertEquals("<projectBuilds><build name=\"100\" assembleDate=\"1000\"/><build name=\"101\" assembleDate=\"2000\"/></projectBuilds>", element(rest(root, "/rest/admin/project/EP/build")));
  }

  /**
   * The wizard creates a field, the REST API one of every other type; the configuration
   * page lists them, the project's field wizard attaches one to Alpha and the REST API deletes
   * one; jane may do none of it.
   */
  @Test
  public void customFieldsOfEachTypeAreCreatedAttachedAndDeleted() throws Exception {
    Browser root = Browser.signIn("root", "root");
    root.open("/customFieldPrototypeMaster");
    assertContains(root.event("SmartAdmin.CustomFieldPrototypeMaster.mb.finish:click", "SmartAdmin.CustomFieldPrototypeMaster.ps.step1.nameSelector", "Severity", "SmartAdmin.CustomFieldPrototypeMaster.ps.step1.typeSelector", "enum[1]"), "Webr.Event.redirect(\"/customFieldsConfiguration\");");
    assertContains(rest(root, "/rest/admin/customfield/field/Severity"), "<customFieldPrototype name=\"Severity\" type=\"enum[1]\"");
    String[][] fields = {{"Labels", "enum[*]"}, {"Phase", "state[1]"}, {"Target", "version[1]"}, {"Affects", "version[*]"}, {"Found in", "build[1]"}, {"Builds", "build[*]"},
        {"Area", "owned[1]"}, {"Areas", "owned[*]"}, {"Reviewer", "user[1]"}, {"Reviewers", "user[*]"}, {"Team", "group[1]"}, {"Teams", "group[*]"},
        {"Notes", "string"}, {"Estimate", "integer"}, {"Ratio", "float"}, {"Due", "date"}, {"Spent", "period"}};
    for (String[] field : fields) {
      String path = "/rest/admin/customfield/field/" + field[0].replace(" ", "%20") + "?type=" + URLEncoder.encode(field[1], "UTF-8") + "&isPrivate=false&defaultVisibility=true";
      Assert.assertEquals(field[0], 201, send("PUT", path).getResponseCode());
    }
    String page = root.open("/customFieldsConfiguration");
    for (String[] field : fields) {
      assertContains(page, ">" + field[0] + "</a>");
    }

    root.open("/projectCustomFieldMaster?project=" + id("Project", "AL"));
    assertContains(root.event("SmartAdmin.ProjectCustomFieldMaster.mb.finish:click", "bundlePolicy", "useExisting", "SmartAdmin.ProjectCustomFieldMaster.sp.step1.ps.selectPrototype", id("CustomFieldPrototype", "Notes")), "/editProject/AL#project-tab=Fields");
    root.open("/editProject/AL");
    assertContains(root.event("SmartAdmin.EditProject.tab_" + id("Project", "AL").replace('-', '_') + "_Fields:methodCall_showFieldList"), ">Notes</a>");

    // the field is deleted by a job after the answer
    Assert.assertEquals(202, send("DELETE", "/rest/admin/customfield/field/Ratio").getResponseCode());
    int status = 200;
    for (int i = 0; i < 50 && status == 200; i++) {
      Thread.sleep(100);
      status = root.get("/rest/admin/customfield/field/Ratio").getResponseCode();
    }
    Assert.assertEquals(404, status);

    Browser jane = Browser.signIn("jane", "jane");
    Assert.assertEquals(403, jane.get("/customFieldsConfiguration").getResponseCode());
    Assert.assertEquals(403, jane.get("/customFieldPrototypeMaster").getResponseCode());
  }

  /**
   * Root turns time tracking on in a project's Time Tracking tab while its "Estimation" and "Spent
   * time" fields are text fields, so nothing can be set up for it: tracking is on all the same.
   */
  @Test
  public void timeTrackingIsTurnedOnWithNothingToSetUp() throws Exception {
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity project = DnqUtils.getCurrentTransientSession().newEntity("Project");
        PrimitiveAssociationSemantics.set(project, "name", "Untracked", String.class);
        PrimitiveAssociationSemantics.set(project, "shortName", "UT", String.class);
        DirectedAssociationSemantics.setToOne(project, "leader", UserImpl.findUser("root"));
        for (String name : new String[]{"Estimation", "Spent time"}) {
          Entity prototype = DnqUtils.getCurrentTransientSession().newEntity("CustomFieldPrototype");
          PrimitiveAssociationSemantics.set(prototype, "id", "text" + name, String.class);
          PrimitiveAssociationSemantics.set(prototype, "name", name, String.class);
          PrimitiveAssociationSemantics.set(prototype, "typeName", StringFieldType.class.getName(), String.class);
        }
      }
    });
    Browser root = Browser.signIn("root", "root");
    root.open("/editProject/UT");
    String tab = "SmartAdmin.EditProject.tab_" + id("Project", "UT").replace('-', '_') + "_TimeTracking.";
    root.event(tab + "enableTimeTracking:click", tab + "enableTimeTracking", "true");
    Assert.assertEquals(Boolean.TRUE, _Txn.eval(new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return (Boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(ProjectImpl.findProject("UT"), "timeTrackingSettings"), "enabled", Boolean.class, null);
      }
    }));
  }

  /**
   * Delta's Priority default is set on its Fields tab; an issue stored afterwards gets it, as
   * IssueImpl.init gives the project's defaults, and the REST API reads it back.
   */
  @Test
  public void fieldDefaultIsSetOnTheFieldsTabAndGivenToNewIssues() throws Exception {
    Browser root = Browser.signIn("root", "root");
    root.open("/editProject/DE");
    String fields = root.event("SmartAdmin.EditProject.tab_" + id("Project", "DE").replace('-', '_') + "_Fields:methodCall_showFieldList");
    Matcher priority = Pattern.compile("id_(SmartAdmin\\.EditProject\\.tab_\\w+_Fields\\.fieldList\\.e_\\w+\\.def_Priority)\\.valueSelector").matcher(fields);
    Assert.assertTrue(fields, priority.find());
    assertContains(root.event(priority.group(1) + ".valueSelector:change", priority.group(1) + ".valueSelector", id("EnumField", "Critical")), ">Critical</a>");
    RawIssues.store(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        RawIssues.issue(ProjectImpl.findProject("DE"), 1, "Defaults", UserImpl.findUser("root"));
      }
    });
    assertContains(rest(root, "/rest/issue/DE-1"), "name=\"Priority\"><value>Critical</value>");
  }

  /**
   * Bundles of each kind made through the REST API; a value is added to an enumeration
   * bundle on its tab of the custom fields page.
   */
  @Test
  public void bundlesAreMadeAndFilled() throws Exception {
    String[][] bundles = {
        {"bundle", "<enumFieldBundle name=\"Colors\"><value>Red</value></enumFieldBundle>"},
        {"stateBundle", "<stateBundle name=\"Flow\"><state isResolved=\"false\">Open</state><state isResolved=\"true\">Done</state></stateBundle>"},
        {"versionBundle", "<versions name=\"Releases\"><version>1.0</version></versions>"},
        {"buildBundle", "<buildBundle name=\"Nightly\"><build>100</build></buildBundle>"},
        {"ownedFieldBundle", "<ownedFieldBundle name=\"Parts\"><ownedField owner=\"root\">Core</ownedField></ownedFieldBundle>"}};
    for (String[] bundle : bundles) {
      HttpURLConnection put = send("PUT", "/rest/admin/customfield/" + bundle[0]);
      put.setRequestProperty("Content-Type", "application/xml");
      put.setDoOutput(true);
      put.getOutputStream().write(bundle[1].getBytes("UTF-8"));
      Assert.assertEquals(bundle[0], 201, put.getResponseCode());
    }
    Browser root = Browser.signIn("root", "root");
    assertContains(rest(root, "/rest/admin/customfield/stateBundle/Flow"), "isResolved=\"true\">Done</state>");
    assertContains(rest(root, "/rest/admin/customfield/versionBundle/Releases"), ">1.0</version>");
    assertContains(rest(root, "/rest/admin/customfield/buildBundle/Nightly"), ">100</build>");
    assertContains(rest(root, "/rest/admin/customfield/ownedFieldBundle/Parts"), "owner=\"root\">Core</ownedField>");

    root.open("/customFieldsConfiguration");
    root.event("SmartAdmin.CustomFieldsConfiguration.customFieldsConfiguration:tabactivate", "tabId", "Enumerations");
    String tab = "SmartAdmin.CustomFieldsConfiguration.cfte_Enumerations.BundlesTab";
    assertContains(root.event(tab + ":methodCall_showList"), ">Colors</a>");
    root.event(tab + ":methodCall_showBundle", "__param__bundle", id("EnumFieldsBundle", "Colors"));
    String content = tab + ".bundleContent.bundlePanel";
    root.event(content + ".ev.addValue2:click");
    root.event(content + ".editDialog.saveValue:click", content + ".editDialog.valueName", "Blue", content + ".editDialog.valueDescription", "Sky");
    assertContains(rest(root, "/rest/admin/customfield/bundle/Colors"), "<value>Red</value><value description=\"Sky\">Blue</value>");
  }

  /**
   * A link type is created and renamed through the link types page and deleted through
   * the REST API; jane may not open the page.
   */
  @Test
  public void issueLinkTypeIsCreatedRenamedAndDeleted() throws Exception {
    Browser root = Browser.signIn("root", "root");
    root.open("/issueLinkTypes");
    String dialog = "SmartAdmin.IssueLinkTypes.EditIssueLinkTypeDialog";
    root.event("SmartAdmin.IssueLinkTypes.createNewIssueLinkType:click");
    assertContains(root.event(dialog + ".save:click", dialog + ".name", "Causes", dialog + ".outwardName", "causes", dialog + ".inwardName", "is caused by", dialog + ".directionType", "DIRECTED"), "New issue link type created");
    Assert.assertEquals("<issueLinkType name=\"Causes\" outwardName=\"causes\" inwardName=\"is caused by\" directed=\"true\" aggregation=\"false\"/>", element(rest(root, "/rest/admin/issueLinkType/Causes")));

    root.open("/issueLinkTypes");
    assertContains(root.event("SmartAdmin.IssueLinkTypes.type_" + id("IssueLinkPrototype", "Causes").replace('-', '_') + ".editLink:click"), "value=\"causes\"");
    root.event(dialog + ".save:click", dialog + ".name", "Causes", dialog + ".outwardName", "leads to", dialog + ".inwardName", "is caused by", dialog + ".directionType", "DIRECTED");
    assertContains(rest(root, "/rest/admin/issueLinkType/Causes"), "outwardName=\"leads to\"");
    Assert.assertEquals(200, send("DELETE", "/rest/admin/issueLinkType/Causes").getResponseCode());
    Assert.assertEquals(404, root.get("/rest/admin/issueLinkType/Causes").getResponseCode());
    Assert.assertEquals(403, Browser.signIn("jane", "jane").get("/issueLinkTypes").getResponseCode());
  }

  private static void assertContains(String text, String part) {
    Assert.assertTrue(text, text.contains(part));
  }

  /** The entity's id as the pages write it. */
  private static String id(final String type, final String key) {
    return _Txn.eval(new _FunctionTypes._return_P0_E0<String>() {
      public String invoke() {
        Entity entity = type.equals("User") ? UserImpl.findUser(key) : type.equals("Project") ? ProjectImpl.findProject(key) : QueryOperations.getFirst(QueryOperations.query(null, type, new PropertyEqual("name", key)));
        return entity.getId().toString();
      }
    });
  }

  /** The attribute value that follows the given text on the page. */
  private static String value(String page, String before) {
    int start = page.indexOf(before);
    Assert.assertTrue(before, start >= 0);
    start += before.length();
    return page.substring(start, page.indexOf('"', start));
  }

  /** A REST request of root with basic credentials. */
  private static HttpURLConnection send(String method, String path) throws Exception {
    HttpURLConnection connection = ProgramServer.get(path, ProgramServer.ROOT);
    connection.setRequestMethod(method);
    return connection;
  }

  private static String rest(Browser browser, String path) throws Exception {
    HttpURLConnection connection = browser.get(path);
    Assert.assertEquals(path, 200, connection.getResponseCode());
    return read(connection.getInputStream());
  }

  /** The document's element. */
  private static String element(String xml) {
    return xml.substring(xml.indexOf("?>") + 2);
  }

  /** The first element's start without its link attributes. */
  private static String attributes(String xml) {
    String element = xml.substring(xml.indexOf("?>") + 2);
    return element.substring(0, element.indexOf(" assigneesUrl"));
  }

  private static String read(InputStream in) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    for (int n; (n = in.read(buffer)) > 0; ) {
      out.write(buffer, 0, n);
    }
    in.close();
    return new String(out.toByteArray(), "UTF-8");
  }
}
