package jetbrains.mps.webr.runtime.rest;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.util.Collections;

import javax.servlet.http.HttpServletRequest;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import jetbrains.charisma.persistence.security.Security;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.rest.RestClient;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.standalone.Browser;
import jetbrains.charisma.standalone.FirstRunTest;
import jetbrains.charisma.standalone.ProgramServer;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.filter.CharismaHttpServletRequestWrapper;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The legacy REST path "/rest2": the resource factories of the legacy handlers answer a
 * signed-in client from stored data in their XML. The project and its issue are stored raw (the
 * licence refuses them to the program's constructors).
 */
public class Rest2Test {
  @BeforeClass
  public static void start() throws Exception {
    ProgramServer.startWithBeans();
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity project = DnqUtils.getCurrentTransientSession().newEntity("Project");
        PrimitiveAssociationSemantics.set(project, "name", "Legacy", String.class);
        PrimitiveAssociationSemantics.set(project, "shortName", "LG", String.class);
        DirectedAssociationSemantics.setToOne(project, "leader", UserImpl.findUser("root"));
        Entity issue = DnqUtils.getCurrentTransientSession().newEntity("Issue");
        DirectedAssociationSemantics.setToOne(issue, "project", project);
        DirectedAssociationSemantics.setToOne(issue, "reporter", UserImpl.findUser("root"));
        PrimitiveAssociationSemantics.set(issue, "numberInProject", 1L, Long.class);
        PrimitiveAssociationSemantics.set(issue, "votes", 0, Integer.class);
        PrimitiveAssociationSemantics.set(issue, "summary", "Kept in the old API", String.class);
        Entity hidden = DnqUtils.getCurrentTransientSession().newEntity("Issue");
        AggregationAssociationSemantics.setManyToOne(project, "issues", "project", hidden);
        DirectedAssociationSemantics.setToOne(hidden, "reporter", UserImpl.findUser("root"));
        PrimitiveAssociationSemantics.set(hidden, "numberInProject", 2L, Long.class);
        PrimitiveAssociationSemantics.set(hidden, "votes", 0, Integer.class);
        PrimitiveAssociationSemantics.set(hidden, "summary", "For the team only", String.class);
        Entity team = DnqUtils.getCurrentTransientSession().newEntity("UserGroup");
        PrimitiveAssociationSemantics.set(team, "name", "team", String.class);
        PrimitiveAssociationSemantics.set(team, "allUsersGroup", false, Boolean.class);
        DirectedAssociationSemantics.setToOne(hidden, "permittedGroup", team);
        PrimitiveAssociationSemantics.setHashed(UserImpl.constructor("reader", true), "password", "reader");
        PrimitiveAssociationSemantics.setHashed(UserImpl.constructor("observer", true), "password", "observer");
      }
    });
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // the fields the project got may be left empty, as an administrator can set them
        for (Entity field : AssociationSemantics.getToMany(ProjectImpl.findProject("LG"), "fields")) {
          PrimitiveAssociationSemantics.set(field, "canBeEmpty", true, Boolean.class);
        }
        PrimitiveAssociationSemantics.set(UserImpl.findUser("reader"), "banned", false, Boolean.class);
        // observer only reads issues, as all users do
        PrimitiveAssociationSemantics.set(UserImpl.findUser("observer"), "banned", false, Boolean.class);
        ((Security) ServiceLocator.getBean("security")).removeUserFromAllGroups(UserImpl.findUser("observer"));
      }
    });
  }

  /**
   * A legacy client signs in as the copy tools do: /rest2/user/login, then its session.
   */
  private static Browser signIn() throws Exception {
    return signIn("root");
  }

  private static Browser signIn(String user) throws Exception {
    Browser client = new Browser();
    HttpURLConnection login = client.post("/rest2/user/login", "login=" + user + "&password=" + user);
    Assert.assertEquals(200, login.getResponseCode());
    Assert.assertTrue(FirstRunTest.read(login.getInputStream()).contains("<login>ok</login>"));
    return client;
  }

  @Test
  public void projectsIssuesAndTheUserAnswerFromStoredData() throws Exception {
    Browser client = signIn();
    String projects = get(client, "/rest2/project/all");
    Assert.assertTrue(projects, projects.matches("(?s).*<list>.*<project [^>]*shortName=\"LG\".*</list>.*"));
    String issue = get(client, "/rest2/issue/byid/LG-1");
    Assert.assertTrue(issue, issue.contains("<issue ") && issue.contains("summary=\"Kept in the old API\"") && issue.contains("reporterName=\"root\""));
    Assert.assertTrue(get(client, "/rest2/user/current").contains("login=\"root\""));
    Assert.assertEquals(404, client.get("/rest2/issue/byid/LG-7").getResponseCode());
    Assert.assertEquals(403, new Browser().post("/rest2/user/login", "login=root&password=wrong").getResponseCode());
  }

  /**
   * A project's issue list leaves out the issue that only a group the user is not in may see; its
   * reporter sees it.
   */
  @Test
  public void projectIssuesLeaveOutIssuesHiddenFromTheUser() throws Exception {
    Assert.assertTrue(get(signIn(), "/rest2/project/issues/LG").contains("For the team only"));
    String issues = get(signIn("reader"), "/rest2/project/issues/LG");
    Assert.assertFalse(issues, issues.contains("For the team only"));
  }

  @Test
  public void executeAppliesTheCommand() throws Exception {
    Browser client = signIn();
    Assert.assertEquals(200, client.post("/rest2/issue/execute/LG-1", "command=tag%20Migrated&comment=From%20the%20old%20API").getResponseCode());
    String comments = get(client, "/rest2/issue/comments/LG-1");
    Assert.assertTrue(comments, comments.contains("text=\"From the old API\""));
    Assert.assertTrue(get(client, "/rest/issue/LG-1").contains("Migrated"));
  }

  /**
   * A file is attached by a user who may attach files; one who may only read the issue is refused.
   */
  @Test
  public void attachmentNeedsTheRightToAttach() throws Exception {
    Assert.assertEquals(200, upload("reader", "notes"));
    Assert.assertEquals(403, upload("observer", "seen"));
    String attachments = get(signIn(), "/rest2/issue/attachments/LG-1");
    Assert.assertTrue(attachments, attachments.contains("notes0.txt") && !attachments.contains("seen0.txt"));
  }

  /**
   * A query value parsed as UTF-8 stays in the parameter map after the names were read, over the
   * value the container decoded otherwise.
   */
  @Test
  public void parameterMapKeepsTheUtf8QueryValueAfterTheNames() throws Exception {
    HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(Rest2Test.class.getClassLoader(), new Class[]{HttpServletRequest.class}, new InvocationHandler() {
      public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        if (name.equals("getQueryString")) {
          return "q=r%C3%B6ot";
        } else if (name.equals("getCharacterEncoding")) {
          return "UTF-8";
        } else if (name.equals("getParameterMap")) {
          return Collections.singletonMap("q", new String[]{new String("r\u00f6ot".getBytes("UTF-8"), "ISO-8859-1")});
        }
        return null;
      }
    });
    CharismaHttpServletRequestWrapper wrapper = new CharismaHttpServletRequestWrapper(request);
    Assert.assertTrue(Collections.list(wrapper.getParameterNames()).contains("q"));
    Assert.assertEquals("r\u00f6ot", ((String[]) wrapper.getParameterMap().get("q"))[0]);
  }

  private static int upload(String user, String name) throws Exception {
    RestClient client = RestClient.anonymous();
    client.call("POST", "/rest2/user/login", "application/x-www-form-urlencoded", ("login=" + user + "&password=" + user).getBytes("UTF-8"));
    client.upload("/rest2/issue/attachment/LG-1?name=" + name, "file.txt", "text".getBytes("UTF-8"));
    return client.status;
  }

  private static String get(Browser client, String path) throws Exception {
    HttpURLConnection connection = client.get(path);
    Assert.assertEquals(path, 200, connection.getResponseCode());
    return FirstRunTest.read(connection.getInputStream());
  }
}
