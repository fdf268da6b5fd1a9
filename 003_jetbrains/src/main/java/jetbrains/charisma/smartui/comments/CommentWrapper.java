/*
 * Wraps a comment entity that may be absent, together with its issue, and exposes the comment's
 * text, permitted group, preview flag and attachments as plain properties. The getters fall back
 * to empty or null values while there is no comment. A setter that would store something
 * meaningful first gets the current user's draft for the issue through getCommentDraft and then
 * writes to it, so a draft is only created once there is content. reattachDraftComment and report
 * then act on whatever comment is held.
 */
package jetbrains.charisma.smartui.comments;

import java.util.Collections;

import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.BaseCommentImpl;
import jetbrains.charisma.persistent.DraftCommentImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

public class CommentWrapper {
  private Entity comment;
  private Entity issue;
  /**
   * Cached copy of the preview flag. It is read from the comment at construction, is false when
   * there is no comment, and changes only through setPreviewEnabled, not through setComment.
   */
  private boolean preview;
  public CommentWrapper(Entity comment, Entity issue) {
    this.comment = comment;
    this.issue = issue;
    this.preview = !EntityOperations.equals(this.comment, null) ? ((BaseCommentImpl)DnqUtils.getPersistentClassInstance(this.comment, "BaseComment")).isPreviewEnabled(this.comment) : false;
  }
  public Entity getIssue() {
    return issue;
  }
  /**
   * Replaces the wrapped entity but leaves the cached preview flag and the issue as they were.
   */
  public void setComment(Entity comment) {
    this.comment = comment;
  }
  public String getText() {
    return !EntityOperations.equals(comment, null) ? PrimitiveAssociationSemantics.getBlobAsString(comment, "text") : "";
  }
  public void setText(String value) {
    if (!EntityOperations.equals(comment, null)) {
      PrimitiveAssociationSemantics.setBlob(comment, "text", value);
    } else if (StringUtils.isNotEmpty(value)) {
      comment = ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getCommentDraft(issue, CurrentUserResidence.getResident());
      PrimitiveAssociationSemantics.setBlob(comment, "text", value);
    }
  }
  public Entity getGroup() {
    return !EntityOperations.equals(comment, null) ? (Entity)AssociationSemantics.getToOne(comment, "permittedGroup") : null;
  }
  public void setGroup(Entity value) {
    if (EntityOperations.equals(comment, null)) {
      // Setting no group on an absent comment does nothing. Any real group forces a draft to exist
      // so that the association has an owner.
      if (EntityOperations.equals(value, null)) {
        return;
      }
      comment = ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getCommentDraft(issue, CurrentUserResidence.getResident());
    }
    DirectedAssociationSemantics.setToOne(comment, "permittedGroup", value);
  }
  public boolean getPreviewEnabled() {
    return preview;
  }
  public void setPreviewEnabled(boolean value) {
    // The field is updated before the null check. Turning preview off with no comment changes only
    // the cached flag, while turning it on creates the draft and stores the flag on it.
    preview = value;
    if (EntityOperations.equals(comment, null)) {
      if (!value) {
        return;
      } else {
        comment = ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getCommentDraft(issue, CurrentUserResidence.getResident());
      }
    }
    ((BaseCommentImpl)DnqUtils.getPersistentClassInstance(comment, "BaseComment")).setPreviewEnabled(value, comment);
  }

  /**
   * The attachments of the comment, none while there is no comment.
   */
  public Iterable<Entity> getAttachmentsUnsorted() {
    return !EntityOperations.equals(comment, null) ? ((DraftCommentImpl)DnqUtils.getPersistentClassInstance(comment, "DraftComment")).getAttachmentsUnsorted(comment) : Collections.<Entity>emptyList();
  }
  public boolean hasAttachments() {
    // Short-circuits to false when there is no comment, so no draft is fetched just to answer the
    // question.
    return !EntityOperations.equals(comment, null) && ((DraftCommentImpl)DnqUtils.getPersistentClassInstance(comment, "DraftComment")).hasAttachments(comment);
  }
  public void addAttachment(Entity attachment) {
    // An attachment needs a draft to hang on, so one is fetched when there is no comment yet.
    if (EntityOperations.equals(comment, null)) {
      comment = ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getCommentDraft(issue, CurrentUserResidence.getResident());
    }
    ((DraftCommentImpl)DnqUtils.getPersistentClassInstance(comment, "DraftComment")).addAttachment(attachment, comment);
  }
  public void removeAttachment(Entity attachment) {
    // With no comment there is nothing to detach from, so the call is ignored instead of creating
    // a draft.
    if (!EntityOperations.equals(comment, null)) {
      ((DraftCommentImpl)DnqUtils.getPersistentClassInstance(comment, "DraftComment")).removeAttachment(attachment, comment);
    }
  }
  public Entity getComment() {
    return comment;
  }
  /**
   * Makes the comment the one of the current session, as a new request works in a new session; a
   * comment removed meanwhile (e.g. a draft that got posted) is dropped.
   */
  public void reattachDraftComment() {
    if (!EntityOperations.equals(comment, null)) {
      comment = (EntityOperations.isRemoved(comment) ? null : TransientStoreUtil.reattach((TransientEntity) comment));
    }
  }
  /**
   * Posts the draft as a comment of the issue; with no draft nothing is posted.
   */
  public void report() {
    if (!EntityOperations.equals(comment, null)) {
      ((DraftCommentImpl)DnqUtils.getPersistentClassInstance(comment, "DraftComment")).report(comment);
    }
  }
}
