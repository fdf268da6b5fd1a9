/*
 * Wraps a javax.mail Message with accessors that compute sender, subject, received date, body and
 * attachments on first use and cache them in fields, where null means "not yet read". The body is
 * extracted once by a TextBodyPartsVisitor traversal. getStrippedTextBody moves quoted text and
 * signatures, detected per sender address, into a "{cut >>>}" section. HTML text is wrapped in
 * "{html class=mailbox}" markup. The static helpers find an issue id such as "ABC-12" in a
 * subject, and remove reply prefixes and bracketed tags from subjects.
 */
package jetbrains.youtrack.mailbox.fetch;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;

import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.baseLanguage.regexp.runtime.RegexpOperations;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTimeFieldType;

public class FetchedMessage {
  public static String MIME_TEXT = "text/*";
  public static String MIME_MULTIPART = "multipart/*";
  public static String MESSAGE_RFC822 = "message/rfc822";

  public static String TEXT_PLAIN = "text/plain";
  public static String TEXT_HTML = "text/html";

  /**
   * States of the scanner in getSubjectIssueId; the loop runs while the state is below FINISH.
   */
  private static final int PARSE_DASH = 0;
  private static final int PARSE_NUMBER_HEAD = 1;
  private static final int PARSE_NUMBER_TAIL = 2;

  private static final int FINISH = 3; // finite automata states

  /**
   * Matches prefixes such as "Re:", "FW:" or "Fwd[2]:" regardless of case.
   */
  private static Pattern REGEXP_REPLY_PREFIX = Pattern.compile("(?:Re|Fwd|Fw)(?:\\[\\d+\\])?:", Pattern.CASE_INSENSITIVE);


  /**
   * Null until a traversal decides; once false, getAttachments no longer traverses the message.
   */
  private Boolean hasAttachments = null;
  private String fromEmail, fromName;
  private Long recievedDate = null;
  private String subject, rawSubject;
  private String textBody, plainTextBody;
  private boolean isHtml = false;
  private String myId;
  private Iterable<String> myRelatedIds;
  private Message myMessage;

  public FetchedMessage(Message message, String id) throws MessagingException {
    setId(id);
    setMessage(message);
    // Related message ids are computed eagerly here, unlike the other values, which are computed
    // on first use.
    setRelatedIds(MessageIdUtils.getRelatedMessagesId(getMessage()));
  }

  public String getFromName() throws MessagingException {
    // When the sender has no personal name, fromName stays null, so every call runs fetchFrom
    // again.
    if (fromName == null) {
      fetchFrom();
    }
    return fromName;
  }

  public String getFromEmail() throws MessagingException {
    if (fromEmail == null) {
      fetchFrom();
    }
    return fromEmail;
  }

  public String getSubject() throws MessagingException {
    if (subject == null) {
      subject = stripSubject(getRawSubject());
    }
    return subject;
  }

  public String getRawSubject() throws MessagingException {
    if (rawSubject == null) {
      rawSubject = getMessage().getSubject();
    }
    return rawSubject;
  }

  public Long getRecievedDate() throws MessagingException {
    if (DateTimeOperations.compare(recievedDate, CompareType.EQ, null, DateTimeFieldType.millisOfSecond())) {
      Date date = getMessage().getReceivedDate();
      // A message without a received date gets the current time, which is then cached so later
      // calls return the same value.
      this.recievedDate = null == date ? System.currentTimeMillis() : DateTimeOperations.convert(date).longValue();
    }
    return recievedDate;
  }

  private Iterable<String> selectRecipients(Address[] addresses) {
    List<String> recipients = ListSequence.fromList(new ArrayList<String>());
    if (addresses != null) {
      for (Address a : addresses) {
        // Only InternetAddress entries with a non-empty address are kept; others are dropped
        // silently.
        if (a instanceof InternetAddress) {
          String email = ((InternetAddress) a).getAddress();
          if (email != null && email.length() > 0) {
            ListSequence.fromList(recipients).addElement(email);
          }
        }
      }
    }
    return recipients;
  }

  public Iterable<String> getRecipients() throws MessagingException {
    Address[] addresses = getMessage().getAllRecipients();
    return selectRecipients(addresses);
  }

  public String getRecipients(Message.RecipientType type) throws MessagingException {
    Address[] addresses = getMessage().getRecipients(type);
    String result = "";
    // Joined by spaces and trimmed, e.g. "a@x" and "b@y" give "a@x b@y"; no recipients give "".
    for (String email : Sequence.fromIterable(selectRecipients(addresses))) {
      result += email + " ";
    }
    return result == null ? null : result.trim();
  }

  @Nullable
  public String getTextBody() throws MessagingException {
    initMessageBody();
    return surroundWithWiki(textBody, isHtml);
  }

  @Nullable
  public String getStrippedTextBody(Set<String> fromEmails) throws MessagingException {
    initMessageBody();
    //remove quotes
    if (textBody == null || textBody.length() == 0) {
      return textBody;
    }
    String body = plainTextBody;
    String quoteAndSignature = null;
    // Quote detection runs on the plain-text alternative when one exists, otherwise on the main
    // body, which may be HTML.
    if (body.isEmpty())
      body = textBody;
    String minBody = body;
    // Each sender address is tried separately. The filter result with the shortest kept text wins,
    // together with its removed part. For example, with kept lengths of 60 and 80 from a
    // 100-character body, the 60-character text is used.
    for (String fromEmail : SetSequence.fromSet(fromEmails)) {
      Tuples._2<String, String> filteredResult = FilterUtils.filter(body, fromEmail);
      if (filteredResult._0().length() < minBody.length()) {
        minBody = filteredResult._0();
        quoteAndSignature = filteredResult._1();
      }
    }
    body = minBody;
    // Html prepro
    if (isHtml && !plainTextBody.isEmpty()) {
      Tuples._2<String, String> matchedResult = HtmlMatcher.match(body, textBody);
      body = matchedResult._0();
      quoteAndSignature = matchedResult._1();
    }
    String result = surroundWithWiki(body, isHtml);
    // The removed quote and signature are kept, placed between cut markers after the body.
    if (quoteAndSignature != null && quoteAndSignature.length() > 0) {
      result += "\n{cut >>>}" + surroundWithWiki(quoteAndSignature, isHtml) + "{cut}";
    }
    return result;
  }

  /**
   * collect message attachments that haven't names from usedNames
   *
   * @param usedNames parameter for avoid names overlapping
   * @return visitor that filled with alternative description and attachments that haven't names from usedNames
   * @throws MessagingException could appears in case of problems with messaging service
   */
  public AttachmentCollectorPartsVisitor getAttachments(Set<String> usedNames) throws MessagingException {
    AttachmentCollectorPartsVisitor visitor = new AttachmentCollectorPartsVisitor(usedNames);
    // Traverses when the state is unknown or known true; when it is known false, an empty visitor
    // is returned without reading the message.
    if (hasAttachments == null || hasAttachments) {
      MessagePartsUtil.traverseParts(getMessage(), visitor);
      hasAttachments = !QueryOperations.isEmpty(visitor.getAttachments());
    }
    return visitor;
  }

  private void fetchFrom() throws MessagingException {
    Address[] from = getMessage().getFrom();
    if (from == null || from.length == 0) {
      throw new MessagingException("From address not found");
    }

    // The first InternetAddress with a non-empty address is used. A missing From header and an
    // all-invalid header both throw.
    for (int i = 0; i < from.length; i++) {
      if (from[i] instanceof InternetAddress) {
        final InternetAddress internetAddress = ((InternetAddress) from[i]);
        if (isNotEmpty(internetAddress.getAddress())) {
          fromEmail = internetAddress.getAddress();
          fromName = internetAddress.getPersonal();
          return;
        }
      }
    }

    throw new MessagingException("Valid from address not found");
  }

  @Nullable
  private void initMessageBody() throws MessagingException {
    // After the first run textBody is at least "", because of defaultString, so the traversal
    // happens only once.
    if (textBody != null) {
      return;
    }
    TextBodyPartsVisitor visitor = new TextBodyPartsVisitor();
    MessagePartsUtil.traverseParts(getMessage(), visitor);
    // Only a definite answer from the visitor overwrites the attachment flag.
    if (visitor.hasAttachment() != null) hasAttachments = visitor.hasAttachment();
    textBody = org.apache.commons.lang.StringUtils.defaultString(visitor.getDescription());
    plainTextBody = org.apache.commons.lang.StringUtils.defaultString(visitor.getPlainTextDescription());
    isHtml = visitor.isHtml();
  }

  public String getId() {
    return myId;
  }

  private void setId(String value) {
    this.myId = value;
  }

  public Iterable<String> getRelatedIds() {
    return myRelatedIds;
  }

  private void setRelatedIds(Iterable<String> value) {
    this.myRelatedIds = value;
  }

  public Message getMessage() {
    return myMessage;
  }

  private void setMessage(Message value) {
    this.myMessage = value;
  }

  @Nullable
  public static String getSubjectIssueId(String projectShortName, String subject) {
    // Null or empty input on either side gives null.
    if (subject == null || subject.length() <= 0 || projectShortName == null || projectShortName.length() <= 0) {
      return null;
    }

    int start = 0, currentEnd;
    while ((start = subject.toLowerCase().indexOf(projectShortName.toLowerCase(), start)) >= 0) {
      // A match preceded by a letter or digit is part of a longer word, so the search moves on.
      if (start > 0 && Character.isLetterOrDigit(subject.charAt(start - 1))) {
        start += projectShortName.length();
        continue;
      } else {
        // The scanner expects a '-', then at least one digit, then more digits until a
        // non-alphanumeric character or the end of the subject, which is read as -1. For example,
        // "Re: ABC-12 fails" with project "abc" returns "ABC-12" in the subject's own case, while
        // "ABC-12x" is skipped.
        int state = PARSE_DASH;
        int ch;
        currentEnd = start + projectShortName.length();
        while (state < FINISH) {
          ch = currentEnd < subject.length() ? subject.charAt(currentEnd) : -1;

          switch (state) {
            case PARSE_DASH: {
              if (ch == '-') {
                state = PARSE_NUMBER_HEAD;
                currentEnd++;
              } else {
                state = FINISH;
              }
              break;
            }

            case PARSE_NUMBER_HEAD: {
              if ('0' <= ch && ch <= '9') {
                state = PARSE_NUMBER_TAIL;
                currentEnd++;
              } else {
                state = FINISH;
              }
              break;
            }

            case PARSE_NUMBER_TAIL: {
              if ('0' <= ch && ch <= '9') {
                currentEnd++;
              } else if (Character.isLetterOrDigit(ch)) {
                state = FINISH;
              } else {
                return StringUtils.substring(subject, start, currentEnd);
              }
            }
          }
        }
        // The search resumes after the characters already consumed, so a failed candidate is not
        // scanned again.
        start = currentEnd;
      }
    }
    return null;
  }

  @NotNull
  public static String stripSubject(@Nullable final String subject) {
    String strippedSubject = subject;
    if (strippedSubject != null && strippedSubject.length() > 0) {
      // Prefixes are removed first, then bracketed groups, then the result is trimmed. For
      // example, "Re: [team] Fwd: Build failed" becomes "Build failed". Null or empty input gives
      // "".
      strippedSubject = RegexpOperations.replace(strippedSubject, REGEXP_REPLY_PREFIX, new EmptyReplacer(null, null));
      strippedSubject = stripBrackets(strippedSubject);
      strippedSubject = strippedSubject == null ? null : strippedSubject.trim();
    } else {
      strippedSubject = "";
    }
    return strippedSubject;
  }

  private static String stripBrackets(String input) {
    // A one-element array used as a mutable position shared with the recursive stripBracketsPart.
    int[] offset = {0};

    StringBuilder builder = new StringBuilder();
    do {
      int open = input.indexOf('[', offset[0]);
      if (open != -1) {
        if (offset[0] < open) {
          builder.append(StringUtils.substring(input, offset[0], open));
        }
        offset[0] = open + 1;
        // When the group had no closing bracket, the position reaches the end of the input and the
        // '[' with its text is restored, so "a [b" stays "a [b".
        StringBuilder innerBuilder = stripBracketsPart(input, offset);
        if (offset[0] < input.length()) {
          ++offset[0];
        } else {
          builder.append('[').append(innerBuilder);
        }
      } else {
        builder.append(StringUtils.substring(input, offset[0]));
        offset[0] = input.length();
      }
    } while (offset[0] < input.length());

    return builder.toString();
  }

  private static StringBuilder stripBracketsPart(String input, int[] outOffset) {
    int open, close;
    StringBuilder builder = new StringBuilder();
    do {
      open = input.indexOf('[', outOffset[0]);
      close = input.indexOf(']', outOffset[0]);

      // A nested '[' before the next ']' is handled recursively, so "[a [b] c] d" loses the whole
      // outer group and leaves " d".
      if (open != -1 && close != -1 && open < close) {
        if (outOffset[0] < open) {
          builder.append(StringUtils.substring(input, outOffset[0], open));
        }
        outOffset[0] = open + 1;
        StringBuilder innerBuilder = stripBracketsPart(input, outOffset);
        if (outOffset[0] < input.length()) {
          ++outOffset[0];
        } else {
          builder.append('[').append(innerBuilder.toString());
        }
      } else if (close != -1) {
        // The position stops on the closing bracket, which ends the loop; the caller then steps
        // past it.
        outOffset[0] = close;
      } else {
        builder.append(StringUtils.substring(input, outOffset[0]));
        outOffset[0] = input.length();
        break;
      }
    } while (outOffset[0] < input.length() && outOffset[0] != close);
    return builder;
  }

  @Nullable
  public static String surroundWithWiki(String input, boolean isHtml) {
    // Non-HTML, null and empty input are returned unchanged; HTML loses its trailing whitespace
    // before wrapping.
    if (isHtml && input != null && input.length() > 0) {
      final String openingWikiTag = "{html class=mailbox}";
      final String closingWikiTag = "{html}";
      return new StringBuilder(openingWikiTag).append(StringUtils.stripEnd(input, " \n\r\t")).append(closingWikiTag).toString();
    }
    return input;
  }

  public static boolean isNotEmpty(String str) {
    return str != null && str.length() > 0;
  }
}
