package jetbrains.youtrack.mailbox.persistent;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.standalone.ProgramServer;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.mailbox.fetch.FetchedMessage;
import jetbrains.youtrack.mailbox.fetch.MessageIdUtils;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * C02/A39: mail run through a mail rule as the scheduled fetch does (MailRuleImpl.processMessage):
 * the rule's auto-reply regexes file a matching mail as filtered, and mail from a known but banned
 * (imported) user is refused before any issue is made; both outcomes are kept as seen messages of
 * the mailbox. A new issue needs a user with a licence seat, so the issue path is not reached.
 */
public class MailRuleTest {
  @BeforeClass
  public static void start() throws Exception {
    ProgramServer.startWithBeans();
  }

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
          Entity mailbox = DnqUtils.getCurrentTransientSession().newEntity("Mailbox");
          PrimitiveAssociationSemantics.set(mailbox, "connectionTimeout", 30, Integer.class);
          PrimitiveAssociationSemantics.set(mailbox, "socketTimeout", 30, Integer.class);
          Entity rule = MailRuleImpl.constructor();
          AggregationAssociationSemantics.setOneToOne(rule, "fromPolicy", "mailMapping", PredefinedUserPolicyImpl.constructor(user));
          PrimitiveAssociationSemantics.set(rule, "autoReplyRegexes", "^Out of office\n\\[spam\\]", String.class);
          MailRuleImpl impl = (MailRuleImpl) DnqUtils.getPersistentClassInstance(rule, "MailRule");

          Assert.assertFalse(impl.processMessage(mail("m1@x", "a@example.com", "Out of office until Monday"), rule));
          Assert.assertEquals(SeenMessageStatusImpl.FILTERED_MESSAGE.get(), status(mailbox, "m1@x"));

          Assert.assertTrue(impl.processMessage(mail("m2@x", "mailer@example.com", "Printer is broken"), rule));
          Assert.assertEquals(SeenMessageStatusImpl.BANNED_USER.get(), status(mailbox, "m2@x"));
          Assert.assertNull(SeenMessageImpl.findMessage(mailbox, "m3@x"));
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    });
  }

  private static Entity status(Entity mailbox, String id) {
    Entity seen = SeenMessageImpl.findMessage(mailbox, id);
    Assert.assertNotNull(id, seen);
    return AssociationSemantics.getToOne(seen, "status");
  }
}
