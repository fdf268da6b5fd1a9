/*
 * Drives the import and export REST resources over HTTP against a server started once for the
 * class, with fixture data stored raw in start before any test runs. All tests share the static
 * root client, call it through put or its own methods, and read root.status after each call.
 * Reports are compared as whole strings, so order matters: items come back in request order, and
 * an item's errors come in the importer's own field order. Tests change shared data such as users,
 * links, attachments and work items, and each checks only what it adds or what start stored.
 */
package jetbrains.youtrack.restImport;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.persistent.RawIssues;
import jetbrains.charisma.rest.RestClient;
import jetbrains.charisma.standalone.ProgramServer;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;


/**
 * Import and export through REST over HTTP, signed in as root. Projects IMP
 * (issues IMP-1, IMP-2) and NEW are stored raw, and "bob" is an imported (banned) user; new issues
 * need a licence, so an issue import stops there (shown once), and the issues it would make are
 * stored raw behind it.
 */
public class ImportExportTest {
  /**
   * Declaration every answer body starts with; it is prefixed to each expected string so the
   * comparisons are exact.
   */
  private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>";
  /**
   * Signed in with ProgramServer.ROOT; the status of its last call is read from root.status.
   */
  private static RestClient root;

  @BeforeClass
  public static void start() throws Exception {
    // Starts the server with its beans before any data is stored or any client is made.
    ProgramServer.startWithBeans();
    // IMP gets two issues, numbers 1 and 2 in argument order, which the tests address as IMP-1 and
    // IMP-2; NEW gets none and is the empty target of the export round trip.
    RawIssues.store("Import", "IMP", "Crash 1", "Crash 2");
    RawIssues.store("New", "NEW");
    RawIssues.store(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // bob exists before any import, so the user import reports his login as taken, and the
        // issue, attachment, link and work item imports accept him as a known user.
        Entity bob = UserImpl.constructor("bob", true);
        Entity comment = DnqUtils.getCurrentTransientSession().newEntity("IssueComment");
        // The comment is aggregated into IMP-1's comments, so IMP-1's export carries it as a
        // comment element with author, text and created.
        AggregationAssociationSemantics.setManyToOne(IssueImpl.fromId("IMP-1"), "comments", "issue", comment);
        DirectedAssociationSemantics.setToOne(comment, "author", bob);
        PrimitiveAssociationSemantics.setBlob(comment, "text", "Seen again");
        // Milliseconds; the export writes this same number back as the created attribute.
        PrimitiveAssociationSemantics.set(comment, "created", 1579046500000L, Long.class);
      }
    });
    root = RestClient.basic(ProgramServer.ROOT);
  }

  /**
   * Sends the XML as UTF-8 bytes with an XML content type and returns the answer body; the status
   * is left in root.status.
   */
  private static String put(String path, String xml) throws Exception {
    return root.call("PUT", path, "application/xml", xml.getBytes("UTF-8"));
  }

  /**
   * Every import and export call is refused to a caller without the administrator's
   * permission (here the guest).
   */
  @Test
  public void restCallsStopAtTheAdministratorCheck() throws Exception {
    // A client with no sign-in, which the server treats as the guest.
    RestClient guest = RestClient.anonymous();
    for (String path : new String[]{"/rest/export/IMP/issues", "/rest/export/links"}) {
      // Export resources are read with GET and no body; each refusal is a single error element,
      // not an import report.
      Assert.assertEquals(XML + "<error>You must be administrator.</error>", guest.call("GET", path, null, null));
      Assert.assertEquals(path, 403, guest.status);
    }
    for (String path : new String[]{"/rest/import/IMP/issues", "/rest/import/users", "/rest/import/links"}) {
      // An empty list is enough as the body, because the refusal comes before anything in it is
      // imported.
      Assert.assertEquals(XML + "<error>You must be administrator.</error>", guest.call("PUT", path, "application/xml", "<list/>".getBytes("UTF-8")));
      Assert.assertEquals(path, 403, guest.status);
    }
  }

  /**
   * Users: PUT /rest/import/users imports the valid users (banned, needing no seat) and
   * reports a login given twice or already taken and a missing email.
   */
  @Test
  public void usersAreImportedAndTheirFaultsReported() throws Exception {
    // Trace: the first dave is imported; bob is taken by the user stored in start; carol has no
    // email; the second dave is refused because the first item of this same request already took
    // the login. Each refused item lists one error per fault.
    Assert.assertEquals(XML + "<importReport><item id=\"dave\" imported=\"true\"/><item id=\"bob\" imported=\"false\"><error value=\"bob\" fieldName=\"login\">Value is not unique</error></item><item id=\"carol\" imported=\"false\"><error fieldName=\"email\">Field is required</error></item><item id=\"dave\" imported=\"false\"><error value=\"dave\" fieldName=\"login\">Value is not unique</error></item></importReport>",
      put("/rest/import/users", "<list><user login='dave' fullName='Dave' email='dave@example.org'/><user login='bob' email='bob@example.org'/><user login='carol'/><user login='dave' email='d@example.org'/></list>"));
    // One refused item makes the whole answer 400, even though dave was imported.
    Assert.assertEquals(400, root.status);
    // Attributes come back in the export's own order: login, email, fullName.
    Assert.assertEquals(XML + "<user login=\"dave\" email=\"dave@example.org\" fullName=\"Dave\"/>", root.get("/rest/user/dave"));
    // an unknown user reads as one the caller may not read
    Assert.assertEquals(XML + "<error>You have no rights to read user.</error>", root.call("GET", "/rest/user/carol", null, null));
    // The imported user is banned, the state that needs no seat.
    Assert.assertTrue(_Txn.eval(new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        Entity dave = UserImpl.findUser("dave");
        return ((UserImpl) DnqUtils.getPersistentClassInstance(dave, "User")).isBanned(dave);
      }
    }));
  }

  /**
   * The issues GET /rest/export/IMP/issues answers, fields and comments included,
   * pass the issue import's checks for project NEW (test mode); the import itself stops at the
   * licence and makes no issue. Stored behind it, the issues are read back.
   */
  @Test
  public void exportedIssuesImportIntoAnotherProject() throws Exception {
    // IMP's issues with their fields and comments, as the issue import accepts them.
    String xml = root.get("/rest/export/IMP/issues");
    // Fragments are checked instead of the whole text. The last one also proves that bob's comment
    // closes IMP-1 and that IMP-2 follows it.
    for (String part : new String[]{"<issue id=\"IMP-1\">", "<field name=\"Type\"><value>Bug</value></field>", "<field name=\"numberInProject\"><value>1</value></field><field name=\"summary\"><value>Crash 1</value></field>", "<field name=\"reporterName\"><value>root</value></field>", "<comment author=\"bob\" text=\"Seen again\" created=\"1579046500000\"/></issue><issue id=\"IMP-2\">"}) {
      Assert.assertTrue(xml, xml.contains(part));
    }
    // test=true runs only the checks. The item ids are the numberInProject values 1 and 2, and
    // both pass because NEW has no issues yet.
    Assert.assertEquals(XML + "<importReport><item id=\"1\" imported=\"true\"/><item id=\"2\" imported=\"true\"/></importReport>", put("/rest/import/NEW/issues?test=true", xml));
    Assert.assertEquals(200, root.status);
    // Without test mode the import is refused as a whole with a single error and no report, so not
    // even the first issue is made.
    Assert.assertEquals(XML + "<error>Can t create issue due to license restrictions issues limit exceeded</error>", put("/rest/import/NEW/issues", xml));
    Assert.assertEquals(400, root.status);
    // A 404 for NEW-1 shows that the refused import created nothing.
    root.call("GET", "/rest/issue/NEW-1", null, null);
    Assert.assertEquals(404, root.status);

    // Stores NEW's issue 1 directly, outside the import and its licence check.
    RawIssues.store(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        RawIssues.issue(ProjectImpl.findProject("NEW"), 1, "Crash 1", UserImpl.findUser("root"));
      }
    });
    // NEW's export shows the stored issue with the same number and summary that IMP-1 has.
    Assert.assertTrue(root.get("/rest/export/NEW/issues").contains("<field name=\"numberInProject\"><value>1</value></field><field name=\"summary\"><value>Crash 1</value></field>"));
  }

  /**
   * Issues: each fault of an issue is in its item of the report, and an issue with a fault
   * is not imported.
   */
  @Test
  public void issueImportReportsEachFault() throws Exception {
    // The first issue carries one fault for each check, the second is valid, and the third repeats
    // the second's number.
    String[] issues = {
      field("numberInProject", "1") + field("created", "yesterday") + field("reporterName", "nobody") + field("type", "Epic") + field("color", "red") + "<comment author='eve' text='' created='1'/>",
      field("numberInProject", "7") + field("summary", "New") + field("created", "1") + field("reporterName", "bob"),
      field("numberInProject", "7") + field("summary", "Again") + field("created", "1") + field("reporterName", "bob")};
    // Trace for item 1: number 1 is IMP-1's, summary is missing, created is no millisecond count,
    // nobody and eve are unknown logins, Epic is no known type, the comment text is empty, and
    // color is no field. color is reported last although it is given before the comment. Item 7
    // passes; the next 7 is refused because the previous item already claimed it, even in test
    // mode.
    Assert.assertEquals(XML + "<importReport><item id=\"1\" imported=\"false\"><error value=\"1\" fieldName=\"numberInProject\">Value is not unique</error><error fieldName=\"summary\">Field is required</error><error value=\"yesterday\" fieldName=\"created\">number (64-bit) of millis from 1970 is expected</error><error value=\"nobody\" fieldName=\"reporterName\">user login is expected</error><error value=\"Epic\" fieldName=\"type\">Value is unknown</error><error value=\"eve\" fieldName=\"comment.author\">Value is unknown</error><error fieldName=\"comment.text\">Field is required</error><error fieldName=\"color\">Field is unknown</error></item><item id=\"7\" imported=\"true\"/><item id=\"7\" imported=\"false\"><error value=\"7\" fieldName=\"numberInProject\">Value is not unique</error></item></importReport>",
      put("/rest/import/IMP/issues?test=true", "<issues><issue>" + issues[0] + "</issue><issue>" + issues[1] + "</issue><issue>" + issues[2] + "</issue></issues>"));
    // 400 because at least one item was refused.
    Assert.assertEquals(400, root.status);
  }

  /**
   * Links: PUT /rest/import/links (both formats) links the valid ones and reports
   * the rest; GET /rest/export/links answers them.
   */
  @Test
  public void linksAreImportedAndExported() throws Exception {
    // Trace: the first link is made; the second has an unknown type and an unknown target, both
    // reported; the third uses the link element name with the first link's triple and is refused
    // as not unique. So both element names are read as links. Link items carry no id.
    Assert.assertEquals(XML + "<importReport><item imported=\"true\"/><item imported=\"false\"><error value=\"Blocks\" fieldName=\"typeName\">Value is unknown</error><error value=\"IMP-9\" fieldName=\"target\">Value is unknown</error></item><item imported=\"false\"><error value=\"Relates IMP-1 IMP-2\" fieldName=\"link\">Value is not unique</error></item></importReport>",
      put("/rest/import/links", "<list><issueLink typeName='Relates' source='IMP-1' target='IMP-2'/><issueLink typeName='Blocks' source='IMP-1' target='IMP-9'/><link typeName='Relates' source='IMP-1' target='IMP-2'/></list>"));
    // The export lists only the one link that was made, in the issueLink form.
    Assert.assertEquals(XML + "<list><issueLink typeName=\"Relates\" source=\"IMP-1\" target=\"IMP-2\"/></list>", root.get("/rest/export/links"));
  }

  /**
   * Attachments: POST /rest/import/IMP-2/attachment adds the uploaded file with its author
   * and date, and a request that names nothing it can find is reported.
   */
  @Test
  public void attachmentIsImported() throws Exception {
    // A POST naming an unknown issue and group, with no author, no created time and no file, gets
    // five errors in one item, unknown values first in the order checked.
    Assert.assertEquals(XML + "<importReport><item imported=\"false\"><error value=\"IMP-9\" fieldName=\"issue\">Value is unknown</error><error fieldName=\"authorLogin\">Field is required</error><error value=\"No such group\" fieldName=\"group\">Value is unknown</error><error fieldName=\"created\">Field is required</error><error fieldName=\"MIME attachment\">Field is required</error></item></importReport>",
      root.call("POST", "/rest/import/IMP-9/attachment?group=" + RestClient.enc("No such group"), null, null));
    Assert.assertEquals(400, root.status);
    // Uploads log.txt; author and created come as query parameters, and bob is accepted as author.
    Assert.assertEquals(XML + "<importReport><item imported=\"true\"/></importReport>", root.upload("/rest/import/IMP-2/attachment?authorLogin=bob&created=1579046600000", "log.txt", "boom".getBytes("UTF-8")));
    // The issue's attachment list carries the file name, the author and the same created number.
    String attachments = root.get("/rest/issue/IMP-2/attachment");
    Assert.assertTrue(attachments, attachments.contains("name=\"log.txt\"") && attachments.contains("authorLogin=\"bob\"") && attachments.contains("created=\"1579046600000\""));
  }

  /**
   * Work items: with time tracking on for the project, PUT
   * /rest/import/issue/IMP-1/workitems adds the work items, read back from the issue.
   */
  @Test
  public void workItemsAreImported() throws Exception {
    // Work items are imported only with time tracking enabled for the project, so it is switched
    // on and checked first.
    put("/rest/admin/project/IMP/timetracking", "<settings enabled='true'/>");
    Assert.assertEquals(200, root.status);
    // One item: date in milliseconds, duration 30, description, and bob as author.
    Assert.assertEquals(XML + "<importReport><item imported=\"true\"/></importReport>", put("/rest/import/issue/IMP-1/workitems", "<workItems><workItem><date>1579046400000</date><duration>30</duration><description>Looked</description><author login='bob'/></workItem></workItems>"));
    String items = root.get("/rest/issue/IMP-1/timetracking/workitem");
    Assert.assertTrue(items, items.contains("<date>1579046400000</date><duration>30</duration><description>Looked</description><author login=\"bob\""));
  }

  /**
   * Builds a field element with a single-quoted name. The value is inserted without escaping, so a
   * value must hold no markup.
   */
  private static String field(String name, String value) {
    return "<field name='" + name + "'><value>" + value + "</value></field>";
  }
}
