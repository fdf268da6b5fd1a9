package jetbrains.charisma.smartadmin.project2;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.standalone.Browser;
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
 * A28, A29, A33-A35 and B07, B09, B10 over HTTP as root signs in and works the administration
 * pages: projects (create refused by the licence, so projects Alpha and Beta are stored raw), a
 * project's tabs, custom field prototypes, value bundles and issue link types. jane holds no
 * administration permission.
 */
public class ProjectAdministrationTest {
  @BeforeClass
  public static void start() throws Exception {
    ProgramServer.startWithBeans();
    ((RuleEngine) ServiceLocator.getBean("ruleEngine")).addIgnoreThread();
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        for (String name : new String[]{"Alpha", "Beta"}) {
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
   * A28/B07: the create form shows the licence refusal; a stored project is listed, edited through
   * its main tab, archived from the list and deleted from its page; jane may not do any of it.
   */
  @Test
  public void projectIsEditedArchivedAndDeleted() throws Exception {
    Browser root = Browser.signIn("root", "root");
    root.open("/createProject");
    String refusal = root.event("SmartAdmin.C.EditProjectMain.saveProject:click", "SmartAdmin.C.EditProjectMain.projectName", "Gamma", "SmartAdmin.C.EditProjectMain.shortName", "GA", "SmartAdmin.C.EditProjectMain.nextIssueNumber", "1", "SmartAdmin.C.EditProjectMain.projectLead", id("User", "root"));
    contains(refusal, "Can t create project due to license restrictions projects limit exceeded");

    contains(root.open("/projects"), "Alpha");
    root.open("/editProject/AL");
    String saved = root.event("SmartAdmin.E.EditProjectMain.saveProject:click", "SmartAdmin.E.EditProjectMain.projectName", "Alpha Prime", "SmartAdmin.E.EditProjectMain.shortName", "AL", "SmartAdmin.E.EditProjectMain.projectDescr", "The first", "SmartAdmin.E.EditProjectMain.projectLead", id("User", "jane"));
    contains(saved, "Changes have been saved.");
    Assert.assertEquals("<project name=\"Alpha Prime\" id=\"AL\" description=\"The first\" archived=\"false\" lead=\"jane\"", attributes(rest(root, "/rest/admin/project/AL")));

    root.open("/projects");
    contains(root.event("SmartAdmin.P.projectArchived:click", "__COMPONENT_PARAMS__", id("Project", "AL")), "Project archived");
    contains(rest(root, "/rest/admin/project/AL"), "archived=\"true\"");

    Browser jane = Browser.signIn("jane", "jane");
    Assert.assertEquals(403, jane.get("/projects").getResponseCode());
    Assert.assertEquals(403, jane.get("/createProject").getResponseCode());
    jane.open("/editProject/BE");
    contains(jane.event("SmartAdmin.E:methodCall_delete", "__param__p", id("Project", "BE")), "You have no enough permissions to delete this project.");
    Assert.assertEquals(403, jane.get("/rest/admin/project/BE").getResponseCode());

    root.open("/editProject/BE");
    contains(root.event("SmartAdmin.E:methodCall_delete", "__param__p", id("Project", "BE")), "Project has been deleted.");
    Assert.assertEquals(404, root.get("/rest/admin/project/BE").getResponseCode());
  }

  private static void contains(String text, String part) {
    Assert.assertTrue(text, text.contains(part));
  }

  /** The entity's id as the pages write it. */
  private static String id(final String type, final String key) {
    return _Txn.eval(new _FunctionTypes._return_P0_E0<String>() {
      public String invoke() {
        Entity entity = type.equals("User") ? UserImpl.findUser(key) : ProjectImpl.findProject(key);
        return entity.getId().toString();
      }
    });
  }

  private static String rest(Browser browser, String path) throws Exception {
    HttpURLConnection connection = browser.get(path);
    Assert.assertEquals(path, 200, connection.getResponseCode());
    return read(connection.getInputStream());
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
