/*
 * Picks a numeric suffix that keeps a new attachment name distinct from the names already on an
 * issue and on the current user's comment draft for that issue, then builds the final name from
 * it. Both index methods gather those attachment entities and read each name. They keep the names
 * whose base starts with the desired prefix and return one more than the highest numeric tail
 * found, or 1 when there is none. The three-argument name method feeds the extension-aware index
 * method into the formatter.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

public class AttachmentUtil {
  /**
   * Ignores extensions, so "img.png" and "img.jpg" both count as the tail-less base "img". A null
   * or empty desiredName skips the scan and yields 1.
   */
  public static int getUniqueAttachmentIndex(Entity issue, String desiredName) {
    int attachmentIndex = 1;
    if (desiredName != null && desiredName.length() > 0) {
      Iterable<Entity> attachments = ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getAttachments(issue);
      // Draft attachments join the scan only when the current user has a draft on this issue, so a
      // file already staged in an unsent comment also blocks its suffix.
      if (!EntityOperations.equals(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getCommentDraft(issue, CurrentUserResidence.getResident()), null)) {
        attachments = QueryOperations.union(attachments, AssociationSemantics.getToMany(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getCommentDraft(issue, CurrentUserResidence.getResident()), "attachments"));
      }
      for (String fileName : Sequence.fromIterable(attachments).select(new ISelector<Entity, String>() {
        public String select(Entity it) {
          return FilenameUtils.getBaseName(PrimitiveAssociationSemantics.get(it, "name", String.class, null));
        }
      })) {
        if (fileName.startsWith(desiredName)) {
          String fileNameTail = StringUtils.substring(fileName, desiredName.length());
          // An exact base match gives 0 and a non-numeric tail gives -1, and neither reaches the
          // starting index of 1. Trace with "img": "img3" gives 3 and "imgx" gives -1, so the
          // result is 4.
          int fileNumericTail = fileNameTail != null && fileNameTail.length() != 0 ? NumberUtils.toInt(fileNameTail, -1) : 0;
          // Keeps the running maximum plus one, so the order in which names are visited does not
          // change the result.
          if (fileNumericTail >= attachmentIndex) {
            attachmentIndex = fileNumericTail + 1;
          }
        }
      }
    }
    return attachmentIndex;
  }
  /**
   * Like getUniqueAttachmentIndex(issue, desiredName), counting only the files with the given
   * extension.
   */
  public static int getUniqueAttachmentIndex(Entity issue, String desiredName, final String extension) {
    int attachmentIndex = 1;
    if (desiredName != null && desiredName.length() > 0) {
      Iterable<Entity> attachments = ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getAttachments(issue);
      if (!EntityOperations.equals(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getCommentDraft(issue, CurrentUserResidence.getResident()), null)) {
        attachments = QueryOperations.union(attachments, AssociationSemantics.getToMany(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getCommentDraft(issue, CurrentUserResidence.getResident()), "attachments"));
      }
      for (String fileName : Sequence.fromIterable(attachments).select(new ISelector<Entity, String>() {
        public String select(Entity it) {
          return PrimitiveAssociationSemantics.get(it, "name", String.class, null);
        }
      })) {
        // Null names are skipped, the extension comparison ignores case, and a null extension
        // matches only names without one. So with "png", "img2.PNG" counts but "img5.jpg" does
        // not.
        if (fileName != null && FilenameUtils.getExtension(fileName).equalsIgnoreCase(extension == null ? "" : extension) && FilenameUtils.getBaseName(fileName).startsWith(desiredName)) {
          String fileNameTail = StringUtils.substring(FilenameUtils.getBaseName(fileName), desiredName.length());
          int fileNumericTail = fileNameTail != null && fileNameTail.length() != 0 ? NumberUtils.toInt(fileNameTail, -1) : 0;
          if (fileNumericTail >= attachmentIndex) {
            attachmentIndex = fileNumericTail + 1;
          }
        }
      }
    }
    return attachmentIndex;
  }

  /**
   * The name with its index and extension, e.g. "img2.png".
   */
  public static String getUniqueAttachmentName(Entity issue, int attachmentIndex, String desiredName, String extension) {
    // A null or empty extension drops the dot, giving for example "img2".
    return desiredName + attachmentIndex + (extension == null || extension.length() == 0 ? "" : "." + extension);
  }

  public static String getUniqueAttachmentName(Entity issue, String desiredName, String extension) {
    // Uses the extension-aware index, so names with another extension never raise the suffix: with
    // only "img.jpg" present, ("img", "png") still yields "img1.png".
    return getUniqueAttachmentName(issue, getUniqueAttachmentIndex(issue, desiredName, extension), desiredName, extension);
  }
}
