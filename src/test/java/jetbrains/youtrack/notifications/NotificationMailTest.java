/*
 * Starts the program against a local SMTP server (GreenMail) and a local XMPP server, then seeds
 * two users, the project NO and bob's watch rule once for the whole class, and drives issue
 * changes through helpers that run each change as a signed-in user. The job timeouts and the mail
 * and Jabber settings are read as system properties, so they must all be set before
 * ProgramServer.startWithBeans. Every test learns what was sent through mails, which waits for a
 * given count, turns each message into "recipient|subject|body" and empties the mailbox. The
 * program, both servers and the stored data are static and shared by all tests, so each test
 * creates and changes an issue number of its own (1, 2 or 3).
 */
package jetbrains.youtrack.notifications;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.mail.internet.MimeMessage;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;
import jetbrains.charisma.main.ConfigurationUtil;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.smartui.persistent.SearchRequestImpl;
import jetbrains.charisma.smartui.watchFolder.RuleType;
import jetbrains.charisma.smartui.watchFolder.SavedQueryImpl;
import jetbrains.charisma.smartui.watchFolder.WatchRuleImpl;
import jetbrains.charisma.standalone.Browser;
import jetbrains.charisma.standalone.ProgramServer;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.vysper.xmpp.server.XMPPServer;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Issue changes mailed through SMTP to a local mail server (GreenMail on loopback), the
 * program's mail settings pointing at it (given to its start as system properties). "alice" reports and
 * changes issues of project NO, "bob" watches the project's issues through a saved search (and his
 * star tag, as every user does); he asked to be told of his own changes, she did not. Users, the project
 * and issues are stored raw (the program refuses them without a licence); the changes are made as
 * the signed-in user.
 */
public class NotificationMailTest {
  /**
   * Started once in start and stopped in stop; its received messages are the only record of what
   * the program mailed, and emptyMailbox and mails both purge it.
   */
  private static GreenMail mail;
  /**
   * Kept only so stop can shut it down; it holds the accounts "bot", which the program signs in
   * with, and "bob", which the Jabber test connects as.
   */
  private static XMPPServer xmpp;

  @BeforeClass
  public static void start() throws Exception {
    // Both timeouts go in before the program starts, since it reads them as system properties;
    // "200" is passed as given.
    System.setProperty("jetbrains.youtrack.mergejobprocessor.timeout", "200");
    System.setProperty("jetbrains.youtrack.notificationjobprocessor.timeout", "200");
    // The port comes from freePort, and smtpPort is later read back from mail.getSmtp(), so the
    // program is pointed at whatever port GreenMail actually bound.
    mail = new GreenMail(new ServerSetup(freePort(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
    mail.start();
    // This one port is handed to the XMPP server and written to the jabberPort property, which
    // jabberPort() reads back when the test connects a client.
    int jabberPort = freePort();
    // XmppServer gives each account its own name as password, which is why jabberLogin and
    // jabberPassword below are both "bot".
    xmpp = XmppServer.start(jabberPort, "bot", "bob");
    // the program's mail settings, as its start command takes them
    System.setProperty("jetbrains.youtrack.baseUrl", "http://tracker.example.com");
    System.setProperty("jetbrains.youtrack.enableSmtp", "true");
    System.setProperty("jetbrains.youtrack.smtpHost", "127.0.0.1");
    System.setProperty("jetbrains.youtrack.smtpPort", String.valueOf(mail.getSmtp().getPort()));
    System.setProperty("jetbrains.youtrack.smtpFrom", "tracker@example.com");
    System.setProperty("jetbrains.youtrack.enableJabber", "true");
    System.setProperty("jetbrains.youtrack.jabberServer", "127.0.0.1");
    System.setProperty("jetbrains.youtrack.jabberPort", String.valueOf(jabberPort));
    System.setProperty("jetbrains.youtrack.jabberLogin", "bot");
    System.setProperty("jetbrains.youtrack.jabberPassword", "bot");
    // Must follow every property above, because the program takes its settings from them when it
    // starts.
    ProgramServer.startWithBeans();
    // Probes the licence check: ProjectImpl.constructor must throw, and Assert.fail raises an
    // AssertionError that the RuntimeException catch does not take, so an accepted project fails
    // the setup; the finally aborts the session so nothing from the attempt is stored.
    TransientStoreSession refusal = DnqUtils.beginTransientSession("refusal");
    try {
      ProjectImpl.constructor("Notified", "NO");
      Assert.fail();
    } catch (RuntimeException refused) {
      System.out.println("The program refuses a project without a licence: " + refused.getMessage());
    } finally {
      TransientStoreUtil.abort(refusal);
    }
    // Creates the users and writes the project entity directly, which skips the constructor that
    // was refused; its leader is root, the user the started program already holds.
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        for (String login : new String[]{"alice", "bob"}) {
          Entity user = UserImpl.constructor(login, true);
          PrimitiveAssociationSemantics.set(user, "email", login + "@example.com", String.class);
        }
        Entity project = DnqUtils.getCurrentTransientSession().newEntity("Project");
        PrimitiveAssociationSemantics.set(project, "name", "Notified", String.class);
        PrimitiveAssociationSemantics.set(project, "shortName", "NO", String.class);
        DirectedAssociationSemantics.setToOne(project, "leader", UserImpl.findUser("root"));
      }
    });
    // Clears the banned flag on both users and turns on notifyMeOnMychanges in bob's profile only;
    // that flag is why bob's own vote comes back to him while alice's changes reach only bob.
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity bob = UserImpl.findUser("bob");
        PrimitiveAssociationSemantics.set(UserImpl.findUser("alice"), "banned", false, Boolean.class);
        PrimitiveAssociationSemantics.set(bob, "banned", false, Boolean.class);
        PrimitiveAssociationSemantics.set(AssociationSemantics.getToOne(bob, "profile"), "notifyMeOnMychanges", true, Boolean.class);
        Entity search = SavedQueryImpl.findOrCreate("Notified issues", "project: NO", SearchRequestImpl.getSearchRequest(bob), false, new String[]{"name", "searchRequest"});
        // Builds the rule mask by passing it through each RuleType's set, starting from 0, so the
        // single rule covers new issues, updates, comments and votes.
        int mask = 0;
        for (RuleType type : new RuleType[]{RuleType.NOTIFY_ON_NEW_ISSUE, RuleType.NOTIFY_ON_ISSUE_UPDATE, RuleType.NOTIFY_ON_COMMENT_POST, RuleType.NOTIFY_ON_VOTE}) {
          mask = type.set(mask, true);
        }
        // alice gets no rule here, so of her own changes she hears nothing; in the vote test she
        // is mailed only as the issue's reporter.
        WatchRuleImpl.getOrCreate(bob, search, mask);
      }
    });
  }

  @AfterClass
  public static void stop() {
    // Only the two servers are stopped; the program started in start is left running.
    mail.stop();
    xmpp.stop();
  }

  @Before
  public void emptyMailbox() throws Exception {
    // JUnit runs the tests in no fixed order, so each test starts with an empty mailbox whatever
    // the one before it left behind.
    mail.purgeEmailFromAllMailboxes();
  }

  private static int freePort() throws Exception {
    // Port 0 lets the system choose a free port; the socket is closed when the try ends, which
    // frees the port for the server that binds it next.
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  /**
   * Runs the change as the given user signed in, in a transaction of its own.
   */
  private static void as(final String login, final _FunctionTypes._void_P0_E0 change) {
    // The user is looked up in a short transaction of its own and set as a temporary server
    // principal, so the change transaction runs as that user; the finally unsets it even when the
    // change throws, so later changes are not made in that user's name.
    PrincipalManager principals = (PrincipalManager) ServiceLocator.getBean("principalManager");
    principals.setTemporaryServerPrincipal(_Txn.eval(new _FunctionTypes._return_P0_E0<Entity>() {
      public Entity invoke() {
        return UserImpl.findUser(login);
      }
    }));
    try {
      _Txn.run(change);
    } finally {
      principals.unsetTemporaryServerPrincipal();
    }
  }

  private static Entity issue(long number) {
    // Matches on numberInProject alone, not on the project; each test uses its own number, so the
    // first hit is the issue that test created.
    return QueryOperations.getFirst(QueryOperations.query(null, "Issue", new PropertyEqual("numberInProject", number)));
  }

  private static void report(final long number, final String summary) {
    // Duplicate processing is off only while the issue is stored raw, and is switched back on once
    // alice's transaction has committed.
    IssueImpl.setDuplicatesProcessingEnabled(false);
    as("alice", new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Every property an issue needs is set by hand here (project, reporter, number, votes,
        // summary, created), since the issue is not built through a constructor.
        Entity issue = DnqUtils.getCurrentTransientSession().newEntity("Issue");
        DirectedAssociationSemantics.setToOne(issue, "project", ProjectImpl.findProject("NO"));
        DirectedAssociationSemantics.setToOne(issue, "reporter", UserImpl.findUser("alice"));
        PrimitiveAssociationSemantics.set(issue, "numberInProject", number, Long.class);
        PrimitiveAssociationSemantics.set(issue, "votes", 0, Integer.class);
        PrimitiveAssociationSemantics.set(issue, "summary", summary, String.class);
        PrimitiveAssociationSemantics.set(issue, "created", System.currentTimeMillis(), Long.class);
        // the fields the program gives a new project have no values to take: they may stay empty
        for (Entity field : QueryOperations.query(null, "ProjectCustomField", new LinkEqual("project", ProjectImpl.findProject("NO")))) {
          // Run inside the same transaction as the new issue, so the issue commits with those
          // fields allowed to stay empty.
          PrimitiveAssociationSemantics.set(field, "canBeEmpty", true, Boolean.class);
        }
      }
    });
    IssueImpl.setDuplicatesProcessingEnabled(true);
  }

  /**
   * Waits for the mails of one change and returns them as "to|subject|text".
   */
  private static List<String> mails(int count) throws Exception {
    // Waits up to 15000 ms for count messages and ignores the boolean result, so a shortfall only
    // shows up in the callers' size checks; the 800 ms sleep lets surplus mail arrive so that a
    // check for exactly one mail can catch it.
    mail.waitForIncomingEmail(15000, count);
    Thread.sleep(800);
    List<String> result = new ArrayList<String>();
    for (MimeMessage message : mail.getReceivedMessages()) {
      // Only the first recipient is kept, written in the address form the message gives; callers
      // match the closing ">" followed by "|" to tie a recipient to the subject after it.
      result.add(message.getAllRecipients()[0] + "|" + message.getSubject() + "|" + GreenMailUtil.getBody(message));
    }
    // Purged so the next change's count starts from zero rather than including mail already read.
    mail.purgeEmailFromAllMailboxes();
    return result;
  }

  private static void assertMail(List<String> mails, String... parts) {
    // Requires exactly one mail and prints the whole list if not; every part must occur in it, and
    // a text containing "[error]" is rejected as well.
    Assert.assertEquals(mails.toString(), 1, mails.size());
    for (String part : parts) {
      Assert.assertTrue(part + " in " + mails.get(0), mails.get(0).contains(part));
    }
    Assert.assertFalse(mails.get(0), mails.get(0).contains("[error]"));
  }

  /**
   * The digest scheme: the creation, a comment and an update of an issue each reach bob (not
   * alice, who made them) in one digest mail with the rendered change; bob's vote, which stars the
   * issue for him, reaches alice as its reporter and him (he asked to hear of his own changes) as a
   * digest and as a tag mail.
   */
  @Test
  public void issueChangesAreMailedToItsWatchers() throws Exception {
    report(1, "Printer jams");
    // alice made the change and did not ask to hear of her own changes, so bob's digest is the
    // only mail.
    assertMail(mails(1), "bob@example.com", "NO-1 Printer jams");

    as("alice", new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        IssueCommentImpl.constructor("The paper tray is empty", UserImpl.findUser("alice"), issue(1));
      }
    });
    // The comment text must appear in bob's digest together with the issue's id and summary.
    assertMail(mails(1), "bob@example.com", "NO-1 Printer jams", "The paper tray is empty");

    as("alice", new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        PrimitiveAssociationSemantics.set(issue(1), "summary", "Printer jams daily", String.class);
      }
    });
    // The mail must carry the new summary as well as the text "Printer jams".
    assertMail(mails(1), "bob@example.com", "NO-1 Printer jams daily", "Printer jams");

    // bob votes through the IssueImpl instance of issue 1, and his profile flag makes his own
    // change come back to him.
    as("bob", new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((IssueImpl) DnqUtils.getPersistentClassInstance(issue(1), "Issue")).vote(UserImpl.findUser("bob"), issue(1));
      }
    });
    // voting stars the issue for bob: his vote reaches alice (the reporter) and him, and so does
    // the tagging with his star
    List<String> voted = mails(3);
    // A single vote leads to three mails in all, counted here before they are split by recipient
    // and subject.
    Assert.assertEquals(voted.toString(), 3, voted.size());
    // select keeps the mails containing the given text; alice's must name bob as the voter and
    // mention "voters".
    assertMail(select(voted, "alice@example.com"), "NO-1 Printer jams daily", "bob", "voters");
    // bob gets two mails, told apart by the subject that follows his address: the vote digest and
    // the star tag mail.
    assertMail(select(voted, "bob@example.com>|[Charisma] NO-1 Printer jams daily"), "voters");
    assertMail(select(voted, "bob@example.com>|[Charisma] NO-1 tagged Star"), "you tagged Star");
  }

  /**
   * Over a local XMPP server (Vysper on loopback): with a Jabber account, bob gets the
   * Jabber form of a notification from the program's account "bot"; once the bot is enabled, it
   * answers his message, which it reads as a command for the issue just notified, and his search.
   */
  @Test
  public void jabberNotificationsAndTheBotAnswerOverXmpp() throws Exception {
    // Smack calls the listener on its own thread; the blocking queue hands message bodies to the
    // test thread, which polls with a timeout, and messages without a body are skipped.
    final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
    // The client is signed in before the program learns bob's account, so the notification below
    // can reach a connected session.
    XMPPConnection bob = XmppServer.connect(jabberPort(), "bob");
    bob.getChatManager().addChatListener(new org.jivesoftware.smack.ChatManagerListener() {
      public void chatCreated(Chat chat, boolean local) {
        chat.addMessageListener(new MessageListener() {
          public void processMessage(Chat chat, Message message) {
            if (message.getBody() != null) {
              received.add(message.getBody());
            }
          }
        });
      }
    });
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Gives bob a Jabber ID on the local server's domain, so the program sends his
        // notification to the client connected above.
        PrimitiveAssociationSemantics.set(UserImpl.findUser("bob"), "jabberAccountName", "bob@127.0.0.1", String.class);
      }
    });
    report(2, "Scanner is offline");
    // poll gives null after 20 seconds with no message, which the assertNotNull below reports.
    String message = received.poll(20, TimeUnit.SECONDS);
    Assert.assertNotNull(message);
    Assert.assertTrue(message, message.contains("NO-2 Scanner is offline"));
    Assert.assertFalse(message, message.contains("[error]"));
    // The same new issue is also mailed to bob; this waits for that mail and empties the mailbox.
    mails(1);

    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Sets the flag on the notificationsConfig entity and reinitialises the configuration in
        // the same transaction, so the running program takes up the enabled bot.
        PrimitiveAssociationSemantics.set((Entity) ServiceLocator.getBean("notificationsConfig"), "enableJabberBot", true, Boolean.class);
        ConfigurationUtil.initConfiguration();
      }
    });
    // No listener is given to createChat; the bot's replies arrive through the chat listener added
    // above and are read from the queue.
    bob.getChatManager().createChat("bot@127.0.0.1", null).sendMessage("help");
    String answer = received.poll(20, TimeUnit.SECONDS);
    // right after a notification, the bot takes a message as a command for the notified issue
    Assert.assertNotNull(answer);
    Assert.assertTrue(answer, answer.contains("NO-2 help"));
    // a message starting with "/" is a search, answered with the issues found
    bob.getChatManager().createChat("bot@127.0.0.1", null).sendMessage("/project: NO");
    answer = received.poll(20, TimeUnit.SECONDS);
    Assert.assertNotNull(answer);
    // Accepts the issue line either at the very start of the answer or at the start of a later
    // line, wherever the list of found issues begins.
    Assert.assertTrue(answer, answer.startsWith("NO-2 Scanner is offline") || answer.contains("\nNO-2 Scanner is offline"));
    bob.disconnect();
  }

  /**
   * Root edits the e-mail body of the digest notification on its templates screen, previews it
   * on an issue of his choice, the next change is mailed in the edited form; reset to default, the
   * change after it is mailed in the shipped form again. So too the auxiliary template of one change.
   */
  @Test
  public void editedTemplateIsPreviewedMailedAndReset() throws Exception {
    report(3, "Fax is silent");
    // Drains the creation mail of NO-3, so the later mails(1) calls count only the mails for the
    // template changes.
    mails(1);
    Browser root = Browser.signIn("root", "root");
    Assert.assertTrue(root.open("/notificationTemplates").contains("href=\"/typedNotificationTemplates?notificationId=issueDigestNotification\""));
    String page = root.open("/typedNotificationTemplates?notificationId=issueDigestNotification");
    // Captures the current subject from the input's value attribute, so the save below posts the
    // subject unchanged and replaces only the body.
    java.util.regex.Matcher subject = java.util.regex.Pattern.compile("name=\"SmartAdmin.TypedNotificationTemplates.emailTab.subjectInput\"[^>]* value=\"([^\"]*)\"").matcher(page);
    Assert.assertTrue(subject.find());
    String t = "SmartAdmin.TypedNotificationTemplates.emailTab.";
    // Field names and values alternate; the new body is a FreeMarker snippet in which "!" lets an
    // empty summary render as nothing.
    String[] edited = {t + "subjectInput", subject.group(1), t + "bodyInput", "<p>Edited: ${issue.id} ${issue.summary!}</p>"};
    Assert.assertTrue(root.event(t + "saveButton:click", edited).contains("sucessfully saved"));
    root.event(t + "preview.testDataSettingsLink:click");
    // Stores NO-3 as the preview's test issue, so the preview below renders against that issue.
    root.event(t + "preview.tds:methodCall_save", t + "preview.tds.issueId", "NO-3");
    // The preview is given the edited values and must show them applied to NO-3 and its summary.
    Assert.assertTrue(root.event(t + "previewButton:click", edited).contains("Edited: NO-3 Fax is silent"));
    summary(3, "Fax is silent again");
    assertMail(mails(1), "bob@example.com", "Edited: NO-3 Fax is silent again");

    // The reset link only returns a page asking for confirmation; the next event calls
    // resetToDefault directly.
    Assert.assertTrue(root.event(t + "resetLink:click").contains("window.confirm("));
    root.event("SmartAdmin.TypedNotificationTemplates.emailTab:methodCall_resetToDefault");
    summary(3, "Fax works");
    List<String> reset = mails(1);
    assertMail(reset, "bob@example.com", "NO-3 Fax works");
    // Checks that no trace of the edited body is left once the shipped template is back.
    Assert.assertFalse(reset.get(0), reset.get(0).contains("Edited:"));

    // the auxiliary template each change is rendered with, on its own screen
    root.open("/auxiliaryNotificationTemplate?desc=issue_event.ftl");
    // The ftl header carries the template's description, and the body prints only the event's
    // category name, so a change of summary renders "Changed: summary".
    String aux = "<#ftl attributes={\"description\": \"One change\"}><p>Changed: ${event.adaptedEventCategory.name}</p>";
    Assert.assertTrue(root.event("SmartAdmin.AuxiliaryNotificationTemplate.cte.saveButton:click", "SmartAdmin.AuxiliaryNotificationTemplate.cte.contentInput", aux).contains("successfully saved"));
    summary(3, "Fax works well");
    assertMail(mails(1), "Changed: summary");
    Assert.assertTrue(root.event("SmartAdmin.AuxiliaryNotificationTemplate.cte:methodCall_resetToDefault").contains("successfully reseted"));
    summary(3, "Fax works");
    // The shipped template shows the old and the new summary joined by the "&rarr;" entity.
    assertMail(mails(1), "summary: Fax works well &rarr; Fax works");
  }

  /**
   * The administrator's setup REST resource (which also takes the mail and Jabber settings) checks
   * the caller in the request's transaction: root's settings are stored, a guest is refused.
   */
  @Test
  public void setupResourceStoresRootsSettings() throws Exception {
    // With root's credentials the POST succeeds, and the domain is then read back as a blob string
    // from the applicationMetaData entity.
    Assert.assertEquals(200, setup("tracker.example.com", ProgramServer.ROOT));
    Assert.assertEquals("tracker.example.com", _Txn.eval(new _FunctionTypes._return_P0_E0<String>() {
      public String invoke() {
        return PrimitiveAssociationSemantics.getBlobAsString((Entity) ServiceLocator.getBean("applicationMetaData"), "domain");
      }
    }));
    // Without credentials the caller is a guest and gets 403.
    Assert.assertEquals(403, setup("elsewhere.example.com", null));
  }

  private static int setup(String domain, String authorization) throws Exception {
    // A null authorization selects the overload without credentials; the method is switched to
    // POST before getResponseCode, which sends the request.
    java.net.HttpURLConnection post = authorization == null ? ProgramServer.get("/rest/admin/setup?domain=" + domain) : ProgramServer.get("/rest/admin/setup?domain=" + domain, authorization);
    post.setRequestMethod("POST");
    return post.getResponseCode();
  }

  private static void summary(final long number, final String summary) {
    // Made as alice, so bob's rule reports the change and alice, who did not ask to hear of her
    // own changes, gets no mail.
    as("alice", new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        PrimitiveAssociationSemantics.set(issue(number), "summary", summary, String.class);
      }
    });
  }

  private static int jabberPort() {
    // Reads back the port that start wrote; if the property were unset, Integer.getInteger would
    // return null and unboxing it would throw.
    return Integer.getInteger("jetbrains.youtrack.jabberPort");
  }

  private static List<String> select(List<String> mails, String part) {
    List<String> result = new ArrayList<String>();
    // Keeps the order of the list; if nothing matches, the empty result fails assertMail's size
    // check.
    for (String mail : mails) {
      if (mail.contains(part)) {
        result.add(mail);
      }
    }
    return result;
  }
}
