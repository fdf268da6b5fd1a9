/*
 * Tests mail fetching at two levels. The first test drives MailRuleImpl.processMessage directly
 * inside a transaction and reads back the seen-message status it records. The second test starts
 * GreenMail on loopback, fills in the MailBox screen through a signed-in browser and then lets the
 * scheduled fetch run. start() prepares the shared fixtures: the mail users, the SMTP system
 * properties, a log appender that gathers refusals, and the project MB with issue MB-1 and its
 * reporter. Helpers build messages, read comments and statuses, and poll the page.
 */
package jetbrains.youtrack.mailbox.persistent;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.standalone.Browser;
import jetbrains.charisma.standalone.ProgramServer;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.mailbox.fetch.FetchedMessage;
import jetbrains.youtrack.mailbox.fetch.MessageIdUtils;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Mail run through a mail rule as the scheduled fetch does (MailRuleImpl.processMessage):
 * the rule's auto-reply regexes file a matching mail as filtered, and mail from a known but banned
 * (imported) user is refused before any issue is made; both outcomes are kept as seen messages of
 * the mailbox. And the whole job against a local mail server (GreenMail on loopback: POP3 and IMAP
 * in, SMTP out): mailboxes set up on the MailBox screen, the scheduled fetch turning mail into
 * comments of a raw-stored issue, and the licence refusing the issues mail would create.
 */
public class MailRuleTest {
  /**
   * A single mail server for the class, started in start() and stopped in stop().
   */
  private static GreenMail mail;
  /**
   * Gathers the exception messages MailboxImpl logs. Fetch threads add to it while the test thread
   * reads, so every access synchronizes on the list.
   */
  private static final List<String> refusals = new ArrayList<String>();

  @BeforeClass
  public static void start() throws Exception {
    // SMTP, POP3 and IMAP each get their own free port on loopback.
    mail = new GreenMail(new ServerSetup[]{new ServerSetup(freePort(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP), new ServerSetup(freePort(), "127.0.0.1", ServerSetup.PROTOCOL_POP3), new ServerSetup(freePort(), "127.0.0.1", ServerSetup.PROTOCOL_IMAP)});
    mail.start();
    // The arguments are address, login and password. The logins "support" and "help" are what the
    // two mailboxes sign in with.
    mail.setUser("support@example.com", "support", "secret");
    mail.setUser("help@example.com", "help", "secret");
    // the program's mail settings, as its start command takes them: replies go out through SMTP
    System.setProperty("jetbrains.youtrack.baseUrl", "http://tracker.example.com");
    System.setProperty("jetbrains.youtrack.enableSmtp", "true");
    System.setProperty("jetbrains.youtrack.smtpHost", "127.0.0.1");
    // Replies go to GreenMail's own SMTP port, so they show up in getReceivedMessages.
    System.setProperty("jetbrains.youtrack.smtpPort", String.valueOf(mail.getSmtp().getPort()));
    System.setProperty("jetbrains.youtrack.smtpFrom", "tracker@example.com");
    // The mail properties are set before the server starts, which is the order this setup keeps.
    ProgramServer.startWithBeans();
    // the fetch logs what stops a message, the licence's refusal included
    Logger.getLogger(MailboxImpl.class).addAppender(new AppenderSkeleton() {
      protected void append(LoggingEvent event) {
        // Only events that carry a throwable are kept. String.valueOf turns a null message into
        // "null" rather than failing.
        if (event.getThrowableInformation() != null) {
          synchronized (refusals) {
            refusals.add(String.valueOf(event.getThrowableInformation().getThrowable().getMessage()));
          }
        }
      }

      public void close() {
      }

      public boolean requiresLayout() {
        return false;
      }
    });
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The reporter gets an email address so that mail from that address maps to this user.
        Entity carol = UserImpl.constructor("carol", true);
        PrimitiveAssociationSemantics.set(carol, "email", "carol@example.com", String.class);
        Entity project = DnqUtils.getCurrentTransientSession().newEntity("Project");
        PrimitiveAssociationSemantics.set(project, "name", "Mailed", String.class);
        PrimitiveAssociationSemantics.set(project, "shortName", "MB", String.class);
        DirectedAssociationSemantics.setToOne(project, "leader", UserImpl.findUser("root"));
        // MB-1 is stored directly, with project, reporter, number 1, votes and summary. The
        // replies sent later quote it as "MB-1 Printer jams".
        Entity issue = DnqUtils.getCurrentTransientSession().newEntity("Issue");
        DirectedAssociationSemantics.setToOne(issue, "project", project);
        DirectedAssociationSemantics.setToOne(issue, "reporter", carol);
        PrimitiveAssociationSemantics.set(issue, "numberInProject", 1L, Long.class);
        PrimitiveAssociationSemantics.set(issue, "votes", 0, Integer.class);
        PrimitiveAssociationSemantics.set(issue, "summary", "Printer jams", String.class);
      }
    });
    // This runs in its own transaction, after the first one has committed. It clears the
    // reporter's banned flag and makes every field of MB optional.
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        PrimitiveAssociationSemantics.set(UserImpl.findUser("carol"), "banned", false, Boolean.class);
        for (Entity field : AssociationSemantics.getToMany(ProjectImpl.findProject("MB"), "fields")) {
          PrimitiveAssociationSemantics.set(field, "canBeEmpty", true, Boolean.class);
        }
      }
    });
  }

  @AfterClass
  public static void stop() {
    mail.stop();
  }

  /**
   * Port 0 asks the system for a free port, and the socket is closed before GreenMail binds to it.
   */
  private static int freePort() throws Exception {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  /**
   * Builds a fetched mail addressed to the support address with a fixed body. Without saveChanges,
   * the Message-ID set here is the one MessageIdUtils reads.
   */
  private static FetchedMessage mail(String id, String from, String subject) throws Exception {
    MimeMessage m = new MimeMessage(Session.getInstance(new Properties()));
    m.setFrom(new InternetAddress(from));
    m.setRecipient(Message.RecipientType.TO, new InternetAddress("support@example.com"));
    m.setSubject(subject);
    m.setText("Hello,\nplease help.\n");
    m.setHeader("Message-ID", "<" + id + ">");
    return new FetchedMessage(m, MessageIdUtils.getMessageId(m));
  }

  @Test
  public void filtersByRegexesAndRefusesBannedSender() throws Exception {
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        try {
          Entity user = UserImpl.constructor("mailer", true);
          PrimitiveAssociationSemantics.set(user, "email", "mailer@example.com", String.class);
          // This mailbox gets no login, so the scheduled-fetch test, which picks mailboxes by
          // login, leaves it alone.
          Entity mailbox = DnqUtils.getCurrentTransientSession().newEntity("Mailbox");
          PrimitiveAssociationSemantics.set(mailbox, "connectionTimeout", 30, Integer.class);
          PrimitiveAssociationSemantics.set(mailbox, "socketTimeout", 30, Integer.class);
          Entity rule = MailRuleImpl.constructor();
          AggregationAssociationSemantics.setManyToOne(mailbox, "rules", "mailbox", rule);
          AggregationAssociationSemantics.setOneToOne(rule, "fromPolicy", "mailMapping", PredefinedUserPolicyImpl.constructor(user));
          // The field holds two patterns separated by a newline: one anchored "^Out of office" and
          // one literal "[spam]" tag.
          PrimitiveAssociationSemantics.set(rule, "autoReplyRegexes", "^Out of office\n\\[spam\\]", String.class);
          MailRuleImpl impl = (MailRuleImpl) DnqUtils.getPersistentClassInstance(rule, "MailRule");

          // The subject matches the first pattern. processMessage returns false here and records
          // the mail as filtered.
          Assert.assertFalse(impl.processMessage(mail("m1@x", "a@example.com", "Out of office until Monday"), rule));
          Assert.assertEquals(SeenMessageStatusImpl.FILTERED_MESSAGE.get(), status(mailbox, "m1@x"));

          // The sender maps to a banned user. processMessage returns true and records a
          // BANNED_USER status.
          Assert.assertTrue(impl.processMessage(mail("m2@x", "mailer@example.com", "Printer is broken"), rule));
          Assert.assertEquals(SeenMessageStatusImpl.BANNED_USER.get(), status(mailbox, "m2@x"));
          // A mail that was never processed has no seen message.
          Assert.assertNull(SeenMessageImpl.findMessage(mailbox, "m3@x"));
        } catch (Exception e) {
          // Checked exceptions from the mail helpers are rethrown unchecked, because invoke cannot
          // declare them.
          throw new RuntimeException(e);
        }
      }
    });
  }

  /**
   * Root sets up a POP3 and an IMAP mailbox on the MailBox screen (its "test connection"
   * answers through the page's next event) and sets the check period; the scheduled fetch then reads
   * both: a reply naming MB-1 in its subject and a reply to that reply (threading by its
   * In-Reply-To, across mailboxes) become comments of MB-1, each answered by mail; a new mail would
   * become an issue, which the licence refuses (IssueImpl.init), so it stays unrecorded.
   */
  @Test
  public void mailboxesAreFetchedOnScheduleIntoComments() throws Exception {
    Browser root = Browser.signIn("root", "root");
    root.open("/mailBox");
    // addMailbox returns the page commands that answered the test with the right password.
    String pop = addMailbox(root, "pop3", mail.getPop3().getPort(), "support");
    Assert.assertTrue(pop, pop.contains("Connection Test Passed"));
    // Saving posts the same field values the successful test used.
    root.event("SmartAdmin.MailBox.ms.ets:methodCall_save", fields(root, "pop3", mail.getPop3().getPort(), "support", "secret"));
    String imap = addMailbox(root, "imap", mail.getImap().getPort(), "help");
    Assert.assertTrue(imap, imap.contains("Connection Test Passed"));
    root.event("SmartAdmin.MailBox.ms.ets:methodCall_save", fields(root, "imap", mail.getImap().getPort(), "help", "secret"));
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // Only the mailboxes saved through the screen have a login. Each one gets a rule that
        // files into MB, with root as maintainer and a default user policy naming the reporter.
        for (Entity mailbox : QueryOperations.queryGetAll("Mailbox")) {
          if (PrimitiveAssociationSemantics.get(mailbox, "login", String.class, null) != null) {
            Entity rule = MailRuleImpl.constructor();
            AggregationAssociationSemantics.setManyToOne(mailbox, "rules", "mailbox", rule);
            DirectedAssociationSemantics.setToOne(rule, "project", ProjectImpl.findProject("MB"));
            DirectedAssociationSemantics.setToOne(rule, "maintainer", UserImpl.findUser("root"));
            AggregationAssociationSemantics.setOneToOne(rule, "fromPolicy", "mailMapping", DefaultUserPolicyImpl.constructor(UserImpl.findUser("carol")));
          }
        }
      }
    });
    // The first mail goes to POP3 and names MB-1 in its subject. The second goes to IMAP and
    // answers the first only through In-Reply-To. The third is new, with no key and no reply
    // header.
    mail.getManagers().getUserManager().getUser("support").deliver(message("c1@example.com", null, "Re: [MB-1] Printer jams", "It jams again.\n"));
    mail.getManagers().getUserManager().getUser("help").deliver(message("c2@example.com", "c1@example.com", "Re: tray", "The tray was empty.\n"));
    mail.getManagers().getUserManager().getUser("help").deliver(message("c3@example.com", null, "Scanner is offline", "Since Monday.\n"));

    root.event("SmartAdmin.MailBox.s.editSettings:click");
    // A cron expression that fires every second, so the fetch runs almost at once.
    root.event("SmartAdmin.MailBox.s.settingsDialog.save:click", "SmartAdmin.MailBox.s.settingsDialog.cronExpression", "0/1 * * * * ?");
    try {
      // The wait is up to 100 × 200 ms, that is 20 s, until both comments and the licence refusal
      // have appeared.
      for (int i = 0; i < 100 && (comments().size() < 2 || refusal() == null); i++) {
        Thread.sleep(200);
      }
    } finally {
      // In a finally block, the schedule goes back to hourly whatever the wait ended with.
      root.event("SmartAdmin.MailBox.s.editSettings:click");
      root.event("SmartAdmin.MailBox.s.settingsDialog.save:click", "SmartAdmin.MailBox.s.settingsDialog.cronExpression", "0 0 * * * ?");
    }
    // The threaded reply has no key in its subject. Its comment starts with the stripped subject
    // "tray", set off as a ==tray== line.
    Assert.assertEquals("[It jams again., ==tray==\nThe tray was empty.]", comments().toString());
    // each comment is answered to its author by mail
    mail.waitForIncomingEmail(10000, 5);
    List<String> replies = new ArrayList<String>();
    for (MimeMessage reply : mail.getReceivedMessages()) {
      // Only the first recipient of each received mail is looked at.
      if (reply.getAllRecipients()[0].toString().contains("carol@example.com")) {
        replies.add(reply.getSubject() + "|" + GreenMailUtil.getBody(reply));
      }
    }
    Assert.assertEquals(replies.toString(), 2, replies.size());
    for (String reply : replies) {
      Assert.assertTrue(reply, reply.contains("Your email was added as a comment to issue") && reply.contains("MB-1 Printer jams"));
    }
    Assert.assertNotNull(refusals.toString(), refusal());
    System.out.println("The licence refuses the issue a mail would create: " + refusal());
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // The lookup searches every mailbox for the third mail's id.
        Assert.assertNull(QueryOperations.getFirst(QueryOperations.query(null, "SeenMessage", new PropertyEqual("id", "c3@example.com"))));
      }
    });
  }

  /**
   * Opens the add-mailbox dialog and tests the connection with a wrong, then the right password;
   * returns the page's commands answering the second test.
   */
  private static String addMailbox(Browser root, String protocol, int port, String login) throws Exception {
    // Every add goes through a wrong-password test before the right one.
    root.event("SmartAdmin.MailBox.ms.addMailbox:click");
    root.event("SmartAdmin.MailBox.ms.ets.test:click", fields(root, protocol, port, login, "wrong"));
    // The wrong password has to fail before the right one is tried.
    Assert.assertTrue(answer(root).contains("Authentication failed"));
    root.event("SmartAdmin.MailBox.ms.ets.test:click", fields(root, protocol, port, login, "secret"));
    return answer(root);
  }

  /**
   * The connection test answers on the window's next event (here the page's heart beat).
   */
  private static String answer(Browser root) throws Exception {
    // Polls for up to 50 × 100 ms, that is 5 s. Either a test-result text or an error highlight
    // counts as the answer; on timeout it returns "", so the caller's contains check fails.
    for (int i = 0; i < 50; i++) {
      String commands = root.event("_heart_beat");
      if (commands.contains("testResult\", [])).text(") || commands.contains("highlightErrorInput")) {
        return commands;
      }
      Thread.sleep(100);
    }
    return "";
  }

  private static String[] fields(Browser root, final String protocol, int port, String login, String password) {
    // The form takes the protocol entity's id as its value, so the id is read inside a
    // transaction.
    String id = _Txn.eval(new _FunctionTypes._return_P0_E0<String>() {
      public String invoke() {
        Entity value = "imap".equals(protocol) ? MailProtocolImpl.IMAP.get() : MailProtocolImpl.POP.get();
        return value.getId().toString();
      }
    });
    String ets = "SmartAdmin.MailBox.ms.ets.";
    // Field names and values alternate, and both timeouts are 30.
    return new String[]{ets + "protocol", id, ets + "host", "127.0.0.1", ets + "port", String.valueOf(port), ets + "login", login, ets + "password", password, ets + "connectionTimeout", "30", ets + "socketTimeout", "30"};
  }

  private static MimeMessage message(String id, String inReplyTo, String subject, String text) throws Exception {
    MimeMessage m = new MimeMessage(Session.getInstance(new Properties()));
    m.setFrom(new InternetAddress("carol@example.com"));
    m.setRecipient(Message.RecipientType.TO, new InternetAddress("support@example.com"));
    m.setSubject(subject);
    m.setText(text);
    // saveChanges writes its own Message-ID, so the chosen id and In-Reply-To are set after it.
    m.saveChanges();
    m.setHeader("Message-ID", "<" + id + ">");
    if (inReplyTo != null) {
      m.setHeader("In-Reply-To", "<" + inReplyTo + ">");
    }
    return m;
  }

  private static String refusal() {
    synchronized (refusals) {
      for (String message : refusals) {
        // The fetch's message is matched literally, including "Can t".
        if (message.contains("Can t create issue due to license restrictions")) {
          return message;
        }
      }
      return null;
    }
  }

  /**
   * Reads MB-1's comments in a fresh transaction on each call, so the polling loop sees what the
   * fetch has committed.
   */
  private static List<String> comments() {
    return _Txn.eval(new _FunctionTypes._return_P0_E0<List<String>>() {
      public List<String> invoke() {
        List<String> result = new ArrayList<String>();
        Entity issue = IssueImpl.fromId("MB-1");
        for (Entity comment : ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getComments(issue)) {
          // The text blob is trimmed so that trailing newlines from the mail body do not affect
          // the comparison.
          result.add(PrimitiveAssociationSemantics.getBlobAsString(comment, "text").trim());
        }
        return result;
      }
    });
  }

  /**
   * Fails, naming the id, if no seen message exists. Otherwise it returns the status entity to
   * compare with the expected constant.
   */
  private static Entity status(Entity mailbox, String id) {
    Entity seen = SeenMessageImpl.findMessage(mailbox, id);
    Assert.assertNotNull(id, seen);
    return AssociationSemantics.getToOne(seen, "status");
  }
}
