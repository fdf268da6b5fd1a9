/*
 * A callback contract with one method per kind of leaf part: plain and HTML text arrive as
 * strings, and attachments arrive as the javax.mail Part.
 */
package jetbrains.youtrack.mailbox.fetch;

import java.io.IOException;

import javax.mail.MessagingException;
import javax.mail.Part;

/**
 * Told about each leaf part of a mail message (see MessagePartsUtil.traverseParts).
 */
public interface MessagePartsVisitor {
  boolean visitPlainText(String content) throws IOException, MessagingException;

  boolean visitHtmlText(String content) throws IOException, MessagingException;

  boolean visitAttachment(Part part) throws IOException, MessagingException;
}
