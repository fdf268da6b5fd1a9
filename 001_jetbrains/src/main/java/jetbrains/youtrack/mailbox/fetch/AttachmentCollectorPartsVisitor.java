/*
 * Collects issue attachment entities from the parts of a fetched mail message. Each one gets a
 * file name that is not yet in a caller-supplied set of used names, and each part's Content-ID is
 * kept under that name. Plain and HTML text bodies are passed over. visitAttachment turns a part
 * with no disposition, or with an attachment or inline disposition, into an attachment through
 * createAttachment, which picks a free name with createName. getAttachments and getContentId give
 * back the results.
 */
package jetbrains.youtrack.mailbox.fetch;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.MimeUtility;

import jetbrains.charisma.persistent.IssueAttachmentImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.NullOutputStream;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.lang.StringUtils;

public class AttachmentCollectorPartsVisitor implements MessagePartsVisitor {
  private static final String CONTENT_ID_HEADER = "Content-ID";

  protected static Log log = LogFactory.getLog(AttachmentCollectorPartsVisitor.class);

  private List<Entity> attachments = ListSequence.fromList(new ArrayList<Entity>());
  /**
   * The set comes from the caller and is added to here, so names taken by earlier visitors or
   * parts are never reused.
   */
  private Set<String> usedNames;
  /**
   * Maps the final file name to the Content-ID with its angle brackets removed.
   */
  private Map<String, String> contentIds = MapSequence.fromMap(new HashMap<String, String>());

  public AttachmentCollectorPartsVisitor(Set<String> usedNames) {
    this.usedNames = usedNames;
  }

  /**
   * Text bodies add nothing; true is returned for every part.
   */
  public boolean visitPlainText(String content) {
    return true;
  }

  public boolean visitHtmlText(String content) {
    return true;
  }

  public boolean visitAttachment(Part part) throws IOException, MessagingException {
    String disp = part.getDisposition();
    // Dispositions are compared case-insensitively; any other value leaves the part out of the
    // list.
    if (disp == null || disp.equalsIgnoreCase(Part.ATTACHMENT) || disp.equalsIgnoreCase(Part.INLINE)) {
      ListSequence.fromList(attachments).addElement(createAttachment(part));
    }
    return true;
  }

  public List<Entity> getAttachments() {
    return attachments;
  }

  /**
   * Gives null for a file name whose part had no bracketed Content-ID.
   */
  public String getContentId(String fileName) {
    return (String)MapSequence.fromMap(contentIds).get(fileName);
  }

  private Entity createAttachment(Part part) throws MessagingException, IOException {
    String contentType = part.getContentType();
    int index = 0;
    String fileName;
    // Tries index 0, 1, 2 and so on until createName gives an unused name; that name is reserved
    // at once.
    while (true) {
      fileName = createName(part, index);
      if (!(SetSequence.fromSet(usedNames).contains(fileName))) {
        SetSequence.fromSet(usedNames).addElement(fileName);
        break;
      }
      index++;
    }
    if (log.isDebugEnabled()) {
      log.debug("Adding attachment [" + fileName + "]");
    }
    String[] contentIdHeaders = part.getHeader(CONTENT_ID_HEADER);
    if (contentIdHeaders != null && contentIdHeaders.length > 0) {
      String contentId = contentIdHeaders[0];
      // Only the first header counts, and only in angle brackets, e.g. "<img1@host>" is stored as
      // "img1@host".
      if (contentId != null && contentId.length() > 0 && contentId.startsWith("<") && contentId.endsWith(">")) {
        MapSequence.fromMap(contentIds).put(fileName, StringUtils.substring(contentId, 1, -1));
      }
    }
    // The part's stream is read to the end and discarded, then a new stream is opened for the
    // attachment entity.
    IOUtils.copyLarge(part.getInputStream(), new NullOutputStream());
    Entity issueAttachment = IssueAttachmentImpl.constructor(part.getInputStream(), fileName, "", contentType);
    // part.getSize is -1 when the part cannot report its size.
    PrimitiveAssociationSemantics.set(issueAttachment, "size", Integer.valueOf(part.getSize()), Long.class);
    return issueAttachment;
  }

  private String createName(Part part, int index) throws MessagingException, UnsupportedEncodingException {
    String fileName = part.getFileName();
    if (fileName == null || fileName.length() == 0) {
      // attachment has no name, generating defined one
      String prefix = part.isMimeType(FetchedMessage.MIME_TEXT) ? "Original Email" : "Attachment";
      if (index > 0) {
        fileName = prefix + index;
      } else {
        fileName = prefix;
      }
      if (part.isMimeType(FetchedMessage.TEXT_HTML)) {
        fileName += ".html";
      }
    } else {
      // The name is MIME-decoded; at index 1 "report.pdf" becomes "report1.pdf".
      fileName = MimeUtility.decodeText(part.getFileName());
      if (index > 0) {
        // duplicate name spotted, generating new one
        String baseName = FilenameUtils.getBaseName(fileName);
        String ext = FilenameUtils.getExtension(fileName);
        fileName = baseName + index + "." + ext;
      }
    }
    return fileName;
  }
}
