/*
 * Reads message identifiers from mail headers: the message's own Message-ID with its first and
 * last characters removed, and the angle-bracketed ids listed in In-Reply-To and References.
 */
package jetbrains.youtrack.mailbox.fetch;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Message;
import javax.mail.MessagingException;

import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.lang.StringUtils;

public class MessageIdUtils {

  protected static Log log = LogFactory.getLog(MessageIdUtils.class);
  private static Pattern ANGLE_BRACKETED_PATTERN = Pattern.compile("<([^>]+)>", 0);

  /**
   * Returns null for a null message, a missing header, or a MessagingException, which is logged;
   * only the first Message-ID value is used, and StringUtils.substring drops its two outer
   * characters, e.g. "<a@b>" gives "a@b".
   */
  public static String getMessageId(Message message) {
    String id = null;
    try {
      if (message != null) {
        String[] headers = message.getHeader("Message-ID");
        if (headers != null && headers.length > 0) {
          id = headers[0];
          id = StringUtils.substring(id, 1, id.length() - 1);
        }
      }
    } catch (MessagingException e) {
      if (log.isWarnEnabled()) {
        log.warn("Can't get id", e);
      }
    }

    return id;
  }

  /**
   * In-Reply-To ids come first, then References ids, with duplicates kept.
   */
  public static Iterable<String> getRelatedMessagesId(Message message) throws MessagingException {
    return Sequence.<String>fromIterable(getRelatedIdHeaders(message, "In-Reply-To")).concat(Sequence.<String>fromIterable(getRelatedIdHeaders(message, "References")));
  }

  /**
   * Only the first header value is scanned; each non-empty angle-bracketed run is collected
   * without its brackets, and a missing header gives an empty list.
   */
  private static Iterable<String> getRelatedIdHeaders(Message message, String headerName) throws MessagingException {
    List<String> messageIds = ListSequence.fromList(new ArrayList<String>());

    final Pattern ptrn = ANGLE_BRACKETED_PATTERN;
    String header = getFirstHeader(message, headerName);
    Matcher matcher = ptrn.matcher(header);
    while (matcher.find()) {
      String msgId = matcher.group(1);
      ListSequence.fromList(messageIds).addElement(msgId);
    }
    return messageIds;
  }

  private static String getFirstHeader(Message message, String headerName) throws MessagingException {
    String[] headers = message.getHeader(headerName);
    return ((headers != null && headers.length > 0)) ? headers[0] : "";
  }
}
