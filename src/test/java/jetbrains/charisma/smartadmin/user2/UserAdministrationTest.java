/*
 * Starts the program server once for the class and seeds it, then drives the users, groups and
 * roles administration pages through signed-in Browser sessions by firing component events.
 * Results are checked by reading the REST API back or by response codes. The id helper turns a
 * name or login into the entity id the pages expect, and rest and read fetch and decode a response
 * body. All tests share one server and its data, so what one test changes (joe merged away, kim
 * deleted, jane banned, groups and roles made or removed) is still there for any test that runs
 * after it.
 */
package jetbrains.charisma.smartadmin.user2;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import jetbrains.charisma.persistence.user.UserImpl;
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
 * Over HTTP, root signs in and works the users, groups and roles pages. A user
 * cannot be created without a licence (the users page shows the refusal), so jane (unbanned, no
 * administration permission), joe and kim are stored as imported users; project Alpha is stored
 * raw.
 */
public class UserAdministrationTest {
  @BeforeClass
  public static void start() throws Exception {
    ProgramServer.startWithBeans();
    ((RuleEngine) ServiceLocator.getBean("ruleEngine")).addIgnoreThread();
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity project = DnqUtils.getCurrentTransientSession().newEntity("Project");
        PrimitiveAssociationSemantics.set(project, "name", "Alpha", String.class);
        PrimitiveAssociationSemantics.set(project, "shortName", "AL", String.class);
        // Root is looked up by login, so the root user must already exist once startWithBeans
        // returns.
        DirectedAssociationSemantics.setToOne(project, "leader", UserImpl.findUser("root"));
        for (String login : new String[]{"jane", "joe", "kim"}) {
          // The second argument marks these logins as imported users, the only way the class doc
          // gives to store them without a licence.
          UserImpl.constructor(login, true);
        }
      }
    });
    // A separate transaction that runs after the first one and looks jane up again by login before
    // changing her.
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        PrimitiveAssociationSemantics.set(UserImpl.findUser("jane"), "banned", false, Boolean.class);
        // The hashed password "jane" is what the Browser.signIn("jane", "jane") call later in the
        // users test depends on.
        PrimitiveAssociationSemantics.setHashed(UserImpl.findUser("jane"), "password", "jane");
      }
    });
    ((RuleEngine) ServiceLocator.getBean("ruleEngine")).removeIgnoreThread();
  }

  /**
   * The users page filters by login, refuses to create a user without a licence, bans,
   * merges and deletes users; the edit user page sets jane's groups and gives kim a role in a
   * project. jane may not open the page.
   */
  @Test
  public void usersAreFilteredBannedEditedMergedAndDeleted() throws Exception {
    Browser root = Browser.signIn("root", "root");
    // The query "j" must match both jane and joe but not root, so the filter is checked both ways.
    String found = root.open("/users?query=j");
    assertContains(found, "title=\"jane\"");
    assertContains(found, "title=\"joe\"");
    Assert.assertFalse(found, found.contains("title=\"root\""));
    assertContains(root.event("SmartAdmin.Users:methodCall_createNewUser"), "Can t create user");

    root.open("/editUser/jane");
    root.event("SmartAdmin.EditUser.EditUserGroups.addUserToGroup:click");
    // The multi-select field takes the chosen group ids joined by a comma, each one resolved
    // through id().
    root.event("SmartAdmin.EditUser.EditUserGroups.SelectGroupsDialog.selectGroupOk:click", "SmartAdmin.EditUser.EditUserGroups.SelectGroupsDialog.selectGroupMulti", id("UserGroup", "New Users") + "," + id("UserGroup", "Reporters"));
    // The expected text needs New Users to come immediately before Reporters in the user's group
    // list.
    assertContains(rest(root, "/rest/admin/user/jane/group"), "<userGroup name=\"New Users\" url=\"/rest/admin/group/New%20Users\"/><userGroup name=\"Reporters\"");
    // a role beyond a reporter's makes jane a full user, which needs a free seat: refused; kim is
    // banned and takes the role
    String roles = "SmartAdmin.EditUser.EditUserOwnRoles.EditUserRoleDialog";
    root.open("/editUser/jane?tab=User%20Own%20Roles");
    root.event("SmartAdmin.EditUser.EditUserOwnRoles.addRoleToGroup:click");
    // The response to the add-role click carries the licence refusal, so nothing has to be read
    // back from REST to prove that jane kept her roles.
    assertContains(root.event(roles + ".addRoleButton:click", roles + ".roleRole", id("Role", "Developer"), roles + ".roleProjects", id("Project", "Alpha")), "Can t change role due to license restrictions");
    root.open("/editUser/kim?tab=User%20Own%20Roles");
    root.event("SmartAdmin.EditUser.EditUserOwnRoles.addRoleToGroup:click");
    root.event(roles + ".addRoleButton:click", roles + ".roleRole", id("Role", "Developer"), roles + ".roleProjects", id("Project", "Alpha"));
    assertContains(rest(root, "/rest/admin/user/kim/role"), "<userRole name=\"Developer\"><projects><projectRef id=\"AL\"");

    root.open("/users");
    // The row's component parameter names jane as the user to merge, and this opens the
    // select-user dialog that the next event saves.
    root.event("SmartAdmin.Users.usersList.mergeUser:click", "__COMPONENT_PARAMS__", id("User", "jane"));
    assertContains(root.event("SmartAdmin.Users.usersList.SelectUserDialog:methodCall_save", "__param__user", id("User", "joe")), "joe");
    // After joe is merged into jane, joe's REST resource answers 404.
    Assert.assertEquals(404, root.get("/rest/admin/user/joe").getResponseCode());
    root.event("SmartAdmin.Users:methodCall_delete", "__param__u", id("User", "kim"));
    Assert.assertEquals(404, root.get("/rest/admin/user/kim").getResponseCode());

    // Jane signs in while she is still unbanned, so the 403 on the next line comes from her
    // missing administration permission and not from the ban.
    Browser jane = Browser.signIn("jane", "jane");
    Assert.assertEquals(403, jane.get("/users").getResponseCode());
    root.event("SmartAdmin.Users.usersList.banUser:click", "__COMPONENT_PARAMS__", id("User", "jane"));
    assertContains(root.open("/users?query=jane"), "banned");
    // A fresh Browser with no session is used so that the login attempt is made by the banned jane
    // herself and not through an existing session.
    Browser again = new Browser();
    again.open("/login");
    String login = again.event("LoggedOut.Login:methodCall_login", "__param__loginOrEmail", "jane", "__param__password", "jane", "__param__asGuest", "false");
    // A successful login answers with the form-submitting script, so if that script is absent the
    // banned user was turned away.
    Assert.assertFalse(login, login.contains("loginForm.submit();"));
  }

  /**
   * A user picked in the merge dialog of his own row is refused and kept.
   */
  @Test
  public void userIsNotMergedWithHimself() throws Exception {
    Browser root = Browser.signIn("root", "root");
    root.open("/users");
    root.event("SmartAdmin.Users.usersList.mergeUser:click", "__COMPONENT_PARAMS__", id("User", "jane"));
    assertContains(root.event("SmartAdmin.Users.usersList.SelectUserDialog:methodCall_save", "__param__user", id("User", "jane")), "Can t merge user with himself");
    // The refused merge must leave jane in place, and her REST resource still answers 200.
    Assert.assertEquals(200, root.get("/rest/admin/user/jane").getResponseCode());
  }

  /**
   * A group is created on its page, renamed there, given a role in a project and a
   * member; the REST API reads it back and deletes it.
   */
  @Test
  public void groupIsCreatedGrantedAndDeleted() throws Exception {
    Browser root = Browser.signIn("root", "root");
    root.open("/createGroup");
    // Saving a new group answers with the path of its edit page, which shows that Testers was
    // created.
    assertContains(root.event("SmartAdmin.CreateGroup.EditGroupMain.saveGroup:click", "SmartAdmin.CreateGroup.EditGroupMain.groupName", "Testers", "SmartAdmin.CreateGroup.EditGroupMain.groupDescr", "They test"), "/editGroup/Testers");
    root.open("/editGroup/Testers");
    // The rename to QA is why every later path in this test uses QA and not Testers.
    root.event("SmartAdmin.EditGroup.EditGroupMain.saveGroup:click", "SmartAdmin.EditGroup.EditGroupMain.groupName", "QA", "SmartAdmin.EditGroup.EditGroupMain.groupDescr", "They check");
    assertContains(rest(root, "/rest/admin/group/QA"), "<userGroup name=\"QA\" autoJoin=\"false\" description=\"They check\"");
    root.open("/editGroup/QA");
    root.event("SmartAdmin.EditGroup.EditGroupRoles.addRoleToGroup:click");
    root.event("SmartAdmin.EditGroup.EditGroupRoles.EditUserRoleDialog.addRoleButton:click", "SmartAdmin.EditGroup.EditGroupRoles.EditUserRoleDialog.roleRole", id("Role", "Developer"), "SmartAdmin.EditGroup.EditGroupRoles.EditUserRoleDialog.roleProjects", id("Project", "Alpha"));
    assertContains(rest(root, "/rest/admin/group/QA/role"), "<userRole name=\"Developer\"><projects><projectRef id=\"AL\"");

    // The DELETE goes through send with root's basic credentials instead of a page event, and
    // getResponseCode is what actually sends the request.
    Assert.assertEquals(200, send("DELETE", "/rest/admin/group/QA").getResponseCode());
    Assert.assertEquals(404, root.get("/rest/admin/group/QA").getResponseCode());
  }

  /**
   * The groups page links the all-users group by its name with a space; the link opens the
   * group's page, which saves a new description.
   */
  @Test
  public void allUsersGroupOpensFromItsLinkAndSaves() throws Exception {
    Browser root = Browser.signIn("root", "root");
    // The pattern captures the whole href value that starts with /editGroup/All, up to the closing
    // quote, so the test follows whatever form the page writes the spaced name in.
    Matcher link = Pattern.compile("href=\"(/editGroup/All[^\"]*)\"").matcher(root.open("/groups"));
    Assert.assertTrue(link.find());
    assertContains(root.open(link.group(1)), "All Users");
    // Only the description is sent, so the save must keep the group's existing name.
    root.event("SmartAdmin.EditGroup.EditGroupMain.saveGroup:click", "SmartAdmin.EditGroup.EditGroupMain.groupDescr", "Everyone");
    assertContains(rest(root, "/rest/admin/group/All%20Users"), "description=\"Everyone\"");
  }

  /**
   * A role is made on the edit role page with the permission checked there, listed on the
   * roles page and deleted from it.
   */
  @Test
  public void roleIsMadeWithItsPermissionsAndDeleted() throws Exception {
    Browser root = Browser.signIn("root", "root");
    root.open("/editRole");
    String permission = "SmartAdmin.EditRole.Permission.permission";
    // The click names the UPDATE_ISSUE checkbox as its source, sets it to true and passes the
    // permission name as the component parameter.
    root.event(permission + ":click", "__COMPONENT_SOURCE__", permission + "_UPDATE_ISSUE", permission + "_UPDATE_ISSUE", "true", "__COMPONENT_PARAMS__", "UPDATE_ISSUE");
    assertContains(root.event("SmartAdmin.EditRole.saveRole:click", "SmartAdmin.EditRole.roleName", "Tester", "SmartAdmin.EditRole.roleDescr", "Tests"), "Changes have been saved");
    // element strips the XML declaration, so the comparison is exact against the bare permissions
    // element.
    Assert.assertEquals("<permissions><permission name=\"UPDATE_ISSUE\" description=\"Update Issue\"/></permissions>", element(rest(root, "/rest/admin/role/Tester/permission")));
    assertContains(root.open("/roles"), "Tester");
    root.event("SmartAdmin.Roles:methodCall_delete", "__param__r", id("Role", "Tester"));
    Assert.assertEquals(404, root.get("/rest/admin/role/Tester").getResponseCode());
  }

  private static void assertContains(String text, String part) {
    Assert.assertTrue(text, text.contains(part));
  }

  /** The id, as the pages write it, of the entity of the type with the name (or login). */
  private static String id(final String type, final String name) {
    return _Txn.eval(new _FunctionTypes._return_P0_E0<String>() {
      public String invoke() {
        // A User is found by login, and any other type by the first entity whose name property
        // equals the given name.
        Entity entity = type.equals("User") ? UserImpl.findUser(name) : QueryOperations.getFirst(QueryOperations.query(null, type, new PropertyEqual("name", name)));
        return entity.getId().toString();
      }
    });
  }

  /** A REST request of root with basic credentials. */
  private static HttpURLConnection send(String method, String path) throws Exception {
    // The connection comes back unsent, so callers can still change the method before asking for
    // the response.
    HttpURLConnection connection = ProgramServer.get(path, ProgramServer.ROOT);
    connection.setRequestMethod(method);
    return connection;
  }

  private static String rest(Browser browser, String path) throws Exception {
    HttpURLConnection connection = browser.get(path);
    // The path is used as the failure message, and the body is only read once the status is 200.
    Assert.assertEquals(path, 200, connection.getResponseCode());
    return read(connection.getInputStream());
  }

  private static String element(String xml) {
    // The text after the first "?>" is kept; with no declaration, indexOf gives -1 and the
    // substring starts at index 1, dropping the first character.
    return xml.substring(xml.indexOf("?>") + 2);
  }

  private static String read(InputStream in) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    // The 8192-byte buffer means read returns at least one byte until the end of the stream, where
    // it returns -1 and stops the loop.
    for (int n; (n = in.read(buffer)) > 0; ) {
      out.write(buffer, 0, n);
    }
    in.close();
    // Decoding happens once, after all the bytes are gathered, so a UTF-8 character that is split
    // across two reads still comes out whole.
    return new String(out.toByteArray(), "UTF-8");
  }
}
