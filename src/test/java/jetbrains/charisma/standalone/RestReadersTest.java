/*
 * Starts the program behind the licence check with this thread bound to the web beans, so the test
 * can write entities directly in a transaction. It stores a project, an issue and a comment, then
 * reads them over REST as guest. Ids that are not attachments of the issue must answer 404, and so
 * must the issue's own id used as a comment id, while the real comment id answers its XML. The
 * other tests check the release-notes redirect and the two ways a return from the sign-in server
 * ends when that server is off.
 */
package jetbrains.charisma.standalone;

import java.net.HttpURLConnection;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.persistent.IssueImpl;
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
 * Without a user, behind the start-up licence check: the REST readers of an issue's attachment and
 * comment ids, the release-notes entry and the return from the sign-in server.
 */
public class RestReadersTest {
  @BeforeClass
  public static void start() throws Exception {
    ProgramServer.startWithBeans();
  }

  /**
   * An id that names no attachment (or no comment) of the issue is not found; a comment's id is
   * read (without credentials, as guest).
   */
  @Test
  public void attachmentAndCommentIdsAreReadFromThePath() throws Exception {
    // A project, an issue and a comment, stored as an import does (rules and duplicate processing
    // off for this thread).
    ((RuleEngine) ServiceLocator.getBean("ruleEngine")).addIgnoreThread();
    // The rule engine skips this thread and duplicate processing is off while the entities are
    // stored; both are switched back on after the transaction.
    IssueImpl.setDuplicatesProcessingEnabled(false);
    // The issue and comment ids are returned as strings from inside the transaction, because they
    // are used after it ends.
    final String[] ids = _Txn.eval(new _FunctionTypes._return_P0_E0<String[]>() {
      public String[] invoke() {
        Entity project = DnqUtils.getCurrentTransientSession().newEntity("Project");
        PrimitiveAssociationSemantics.set(project, "name", "Readers", String.class);
        PrimitiveAssociationSemantics.set(project, "shortName", "RD", String.class);
        Entity issue = DnqUtils.getCurrentTransientSession().newEntity("Issue");
        DirectedAssociationSemantics.setToOne(issue, "project", project);
        Entity comment = DnqUtils.getCurrentTransientSession().newEntity("IssueComment");
        // Puts the comment in the issue's comments, with issue as the comment's link back.
        AggregationAssociationSemantics.setManyToOne(issue, "comments", "issue", comment);
        return new String[]{issue.getId().toString(), comment.getId().toString()};
      }
    });
    ((RuleEngine) ServiceLocator.getBean("ruleEngine")).removeIgnoreThread();
    IssueImpl.setDuplicatesProcessingEnabled(true);
    String issue = "/rest/issue/" + ids[0];
    // 99-99 names no entity, and the comment's id names an entity that is not an attachment; both
    // must be reported as a missing attachment.
    for (String attachment : new String[]{"99-99", ids[1]}) {
      HttpURLConnection get = ProgramServer.get(issue + "/attachment/" + attachment);
      Assert.assertEquals(attachment, 404, get.getResponseCode());
      Assert.assertTrue(FirstRunTest.read(get.getErrorStream()).contains("<error>Attachment not found.</error>"));
    }
    // The issue's own id is not a comment, so the comment is not found.
    HttpURLConnection notAComment = ProgramServer.get(issue + "/comment/" + ids[0]);
    Assert.assertEquals(404, notAComment.getResponseCode());
    Assert.assertTrue(FirstRunTest.read(notAComment.getErrorStream()).contains("<error>Comment not found.</error>"));
    // without credentials the guest reads it
    HttpURLConnection comment = ProgramServer.get(issue + "/comment/" + ids[1]);
    Assert.assertEquals(200, comment.getResponseCode());
    // Read as guest, the comment's XML must carry its own id.
    Assert.assertTrue(FirstRunTest.read(comment.getInputStream()).contains("<comment id=\"" + ids[1] + "\""));
  }

  @Test
  public void releaseNotesForAProjectRedirectToTheReleaseNotesPage() throws Exception {
    HttpURLConnection notes = ProgramServer.get("/_ReleaseNotes/RD?q=fixed");
    Assert.assertEquals(302, notes.getResponseCode());
    // The older release-notes path for project RD keeps its query on the redirect.
    Assert.assertTrue(notes.getHeaderField("Location"), notes.getHeaderField("Location").endsWith("/releaseNotes/RD?q=fixed"));
  }

  /**
   * With the sign-in server off, a ticket leads back to the program's own login page; without a
   * ticket the guest is signed in and sent to the start page.
   */
  @Test
  public void aFailedTicketLoginReturnsToTheLoginPage() throws Exception {
    HttpURLConnection back = ProgramServer.get("/JetpassAuthenticated?ticket=ST-1");
    Assert.assertEquals(302, back.getResponseCode());
    // A ticket that cannot be checked leads to the login page with a returnTo parameter.
    Assert.assertTrue(back.getHeaderField("Location"), back.getHeaderField("Location").contains("/login?returnTo="));
    HttpURLConnection guest = ProgramServer.get("/JetpassAuthenticated");
    Assert.assertEquals(302, guest.getResponseCode());
    // Without a ticket, the redirect ends at the program's root, matched by the port number
    // followed by a final slash.
    Assert.assertTrue(guest.getHeaderField("Location"), guest.getHeaderField("Location").endsWith(":" + ProgramServer.port() + "/"));
  }
}
