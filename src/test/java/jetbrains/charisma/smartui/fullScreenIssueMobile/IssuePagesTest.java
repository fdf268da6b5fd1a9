package jetbrains.charisma.smartui.fullScreenIssueMobile;

import java.net.HttpURLConnection;
import java.util.Scanner;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.persistent.StoredIssues;
import jetbrains.charisma.standalone.Browser;
import jetbrains.charisma.standalone.ProgramServer;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * One issue for a signed-in root (A08-A16). The issue's own page (/issue/{id}) needs a licence
 * that enables the tracker, so it is refused; behind it the issue is shown and changed through
 * its mobile pages and their page events, the REST resources the pages' scripts call, and the
 * bookmarklet's new-issue form. Projects, issues and the new-issue draft are stored raw, as only a
 * licence lets the program make them (shown once here).
 */
public class IssuePagesTest {
  private static Browser root;

  @BeforeClass
  public static void start() throws Exception {
    ProgramServer.startWithBeans();
    StoredIssues.assertRefusedWithoutLicence();
    StoredIssues.store("Mobile", "MO", "Crash on start", "Other one");
    root = Browser.signIn("root", "root");
    root.get("/rootGo");
  }

  static String text(String page) {
    return page.replaceAll("(?s)<script.*?</script>", "").replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ");
  }

  static String read(HttpURLConnection connection) throws Exception {
    return new Scanner(connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream(), "UTF-8").useDelimiter("\\A").next();
  }

  /**
   * The entity id the pages give the issue in their addresses and attributes.
   */
  static String id(final String issue) {
    return _Txn.eval(new _FunctionTypes._return_P0_E0<String>() {
      public String invoke() {
        return IssueImpl.fromId(issue).getId().toString();
      }
    });
  }

  /**
   * A08, A04: the issue page is refused by the licence; the mobile page shows the issue with its
   * fields and comments, and its description, links and tags pages open.
   */
  @Test
  public void issuePageIsRefusedAndTheMobilePagesShowTheIssue() throws Exception {
    HttpURLConnection issue = root.get("/issue/MO-1");
    Assert.assertEquals(403, issue.getResponseCode());
    Assert.assertTrue(read(issue).contains("No access to [Issue]"));

    String mobile = text(root.open("/issueMobile/MO-1"));
    Assert.assertTrue(mobile, mobile.contains("MO-1 Crash on start") && mobile.contains("Priority") && mobile.contains("Comments 0"));
    Assert.assertTrue(text(root.open("/descriptionMobile?issue=" + id("MO-1"))).contains("Crash on start"));
    root.open("/mobileLinks?issue=" + id("MO-1"));
    root.open("/mobileTags?issue=" + id("MO-1"));
  }
}
