/*
 * Walks a MIME message depth-first with an explicit stack and reports each leaf to a
 * MessagePartsVisitor as HTML text, plain text or an attachment. Multipart children are pushed in
 * reverse so they pop in their original order, except that the last HTML child is pushed last so
 * it is visited first. Embedded messages are pushed whole and walked the same way.
 */
package jetbrains.youtrack.mailbox.fetch;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;

import jetbrains.mps.internal.collections.runtime.ListSequence;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MessagePartsUtil {

  protected static Log log = LogFactory.getLog(MessagePartsUtil.class);

  public static void traverseParts(Message message, MessagePartsVisitor visitor) throws MessagingException {
    List<Part> stack = ListSequence.fromList(new ArrayList<Part>());
    ListSequence.fromList(stack).addElement(message);
    while (ListSequence.fromList(stack).isNotEmpty()) {
      Part part = ListSequence.fromList(stack).removeLastElement();
      String disposition;

      if (log.isDebugEnabled()) {
        log.debug("Visit part with mime-type: " + part.getContentType());
      }

      try {
        if (part.isMimeType(FetchedMessage.MIME_TEXT)) {
          disposition = part.getDisposition();
          // An attachment disposition wins over the text subtype; text types other than HTML and
          // plain also count as attachments.
          if ("attachment".equalsIgnoreCase(disposition)) {
            visitor.visitAttachment(part);
          } else if (part.isMimeType(FetchedMessage.TEXT_HTML)) {
            String htmlTextContent = (String) part.getContent();
            visitor.visitHtmlText(htmlTextContent);
          } else if (part.isMimeType(FetchedMessage.TEXT_PLAIN)) {
            String plaintTextContent = (String) part.getContent();
            visitor.visitPlainText(plaintTextContent);
          } else {
            visitor.visitAttachment(part);
          }
        } else if (part.isMimeType(FetchedMessage.MIME_MULTIPART)) {
          Multipart multipart = (Multipart) part.getContent();

          // the last html body part has priority
          int rememberHtmlIdx = -1;
          // Example: children [plain, html] hold html back and push plain, then push html, so html
          // pops first and plain next.
          for (int i = multipart.getCount() - 1; i >= 0; i--) {
            Part currentMultipart = multipart.getBodyPart(i);
            // Only the first HTML child met on this backward pass, which is the last one, is held
            // back; earlier HTML children are pushed like any other part.
            if (currentMultipart.isMimeType(FetchedMessage.TEXT_HTML) && rememberHtmlIdx <= -1) {
              rememberHtmlIdx = i;
            } else {
              ListSequence.fromList(stack).addElement(multipart.getBodyPart(i));
            }
          }
          if (rememberHtmlIdx > -1) {
            // it should be on top of the stack
            ListSequence.fromList(stack).addElement(multipart.getBodyPart(rememberHtmlIdx));
          }
        } else if (part.isMimeType(FetchedMessage.MESSAGE_RFC822)) {
          ListSequence.fromList(stack).addElement((Part) part.getContent());
        } else {
          visitor.visitAttachment(part);
        }
      } catch (IOException e) {
        if (log.isWarnEnabled()) {
          log.warn("Ignored corrupted message part", e);
        }
      }
    }
  }

}
