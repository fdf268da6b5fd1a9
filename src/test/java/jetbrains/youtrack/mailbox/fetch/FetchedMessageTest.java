package jetbrains.youtrack.mailbox.fetch;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import jetbrains.mps.internal.collections.runtime.Sequence;

import org.junit.Assert;
import org.junit.Test;

/**
 * How a fetched mail is tied to an issue and turned into comment text: the issue key in the
 * subject, the subject without reply markers and tags, the ids of the mails it answers, and the
 * reply text without the quoted mail.
 */
public class FetchedMessageTest {
  @Test
  public void findsIssueKeyAndStripsSubject() {
    Assert.assertEquals("ABC-12", FetchedMessage.getSubjectIssueId("abc", "Re: [ABC-12] x"));
    Assert.assertEquals("ABC-7", FetchedMessage.getSubjectIssueId("ABC", "xABC-1 ABC-12a ABC-7"));
    Assert.assertNull(FetchedMessage.getSubjectIssueId("ABC", "ABC- 12"));
    Assert.assertEquals("Printer broken", FetchedMessage.stripSubject("Re: Fwd[2]: [ABC-12] Printer broken"));
    Assert.assertEquals("w", FetchedMessage.stripSubject("[x[y]z]w"));
    Assert.assertEquals("a [b", FetchedMessage.stripSubject("a [b"));
  }

  @Test
  public void readsRelatedIdsAndStripsQuotedReply() throws Exception {
    MimeMessage m = new MimeMessage(Session.getInstance(new Properties()));
    m.setHeader("In-Reply-To", "<r1@x>");
    m.setHeader("References", "<r0@x> <r1@x>");
    m.setSubject("Re: Printer");
    m.setText("It works now.\n\nOn Monday, Support <support@example.com> wrote:\n> Try again.\n> Bye\n");
    m.saveChanges();
    m.setHeader("Message-ID", "<r2@x>");
    FetchedMessage message = new FetchedMessage(m, MessageIdUtils.getMessageId(m));
    Assert.assertEquals("r2@x", message.getId());
    Assert.assertEquals(Arrays.asList("r1@x", "r0@x", "r1@x"), Sequence.fromIterable(message.getRelatedIds()).toListSequence());
    String text = message.getStrippedTextBody(new LinkedHashSet<String>(Collections.singleton("support@example.com")));
    Assert.assertTrue(text, text.startsWith("It works now.\n\n{cut >>>}On Monday"));
    Assert.assertTrue(text, text.endsWith("> Bye\n{cut}"));
  }

  @Test
  public void theLastHtmlPartIsTheBody() throws Exception {
    MimeMultipart parts = new MimeMultipart();
    for (String html : new String[]{"<p>first</p>", "<p>second</p>"}) {
      MimeBodyPart part = new MimeBodyPart();
      part.setContent(html, "text/html; charset=UTF-8");
      parts.addBodyPart(part);
    }
    MimeMessage m = new MimeMessage(Session.getInstance(new Properties()));
    m.setContent(parts);
    m.saveChanges();
    Assert.assertEquals("{html class=mailbox}<p>second</p>{html}", new FetchedMessage(m, "h@x").getTextBody());
  }

  @Test
  public void keepsABodyOfBlankLines() {
    Assert.assertEquals("\n\n", FilterUtils.filter("\n\n", "support@example.com")._0());
  }
}
