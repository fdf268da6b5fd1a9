/*
 * Adds draft-specific behaviour to BaseCommentImpl for DraftComment entities. A draft has an
 * owner, which is linked through the owner's draftComments collection. It also has an issue and a
 * previewEnabled flag. The constructors build a draft on top of the base comment constructor.
 * report turns a draft into an issue comment, updates the issue and deletes the draft. clear and
 * update reset or copy the text while a draft is being edited.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class DraftCommentImpl extends BaseCommentImpl {

  @Override
  public void run() {
    DnqUtils.setPersistentClassInstance("DraftComment", this);
  }

  @Override
  public boolean isPropertyRequired(String propertyName, Entity draftComment) {
    // Only "text" can be required. That answer comes from the instance looked up for
    // "BaseComment", and any other property name gives false.
    if (propertyName.equals("text")) {
      return ((BaseCommentImpl)DnqUtils.getPersistentClassInstance(draftComment, "BaseComment")).isCommentTextRequired(draftComment);
    }
    return false;
  }

  @Override
  public Entity getIssue(Entity comment) {
    return AssociationSemantics.getToOne(comment, "issue");
  }

  @Override
  public Entity getAuthor(Entity comment) {
    // For drafts, the author is the owner link.
    return AssociationSemantics.getToOne(comment, "owner");
  }

  @Override
  public void copy(Entity from, Entity to) {
    // The base-comment data is copied first. Owner and issue are copied only when the source
    // really is a DraftComment.
    super.copy(from, to);
    if (DnqUtils._instanceOf(from, "DraftComment")) {
      Entity fromComment = DnqUtils.cast(from, "DraftComment");
      // Sets the owner on both ends: `to` joins the owner's draftComments collection and gets its
      // owner link.
      UndirectedAssociationSemantics.setManyToOne(AssociationSemantics.getToOne(fromComment, "owner"), "draftComments", "owner", to);
      DirectedAssociationSemantics.setToOne(to, "issue", AssociationSemantics.getToOne(fromComment, "issue"));
    }
  }

  public void report(Entity draftComment) {
    // Order matters here. The issue comment is built from the draft, and the issue is updated
    // through the draft's issue link. Removal comes last because both earlier steps read from the
    // draft.
    IssueCommentImpl.constructor(draftComment, null);
    ((IssueImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(draftComment, "issue"), "Issue")).update(AssociationSemantics.getToOne(draftComment, "issue"));
    EntityOperations.remove(draftComment);
  }

  public void clear(Entity comment) {
    // Empties the text, drops any group restriction and stamps both times with the current time.
    // The two clock reads may differ by a millisecond.
    PrimitiveAssociationSemantics.setBlob(comment, "text", "");
    DirectedAssociationSemantics.setToOne(comment, "permittedGroup", null);
    PrimitiveAssociationSemantics.set(comment, "created", Long.valueOf(System.currentTimeMillis()));
    PrimitiveAssociationSemantics.set(comment, "updated", Long.valueOf(System.currentTimeMillis()));
  }

  public void update(Entity source, Entity destination) {
    // Copies only the text blob. Owner, issue and timestamps on the destination are left as they
    // are.
    PrimitiveAssociationSemantics.setBlob(destination, "text", PrimitiveAssociationSemantics.getBlobAsString(source, "text"));
  }

  @Override
  public boolean isCommentTextRequired(Entity comment) {
    // A draft may be saved with empty text, unlike a comment whose text is required.
    return false;
  }

  @Override
  public boolean isPreviewEnabled(Entity draftComment) {
    // Both constructors set this flag to false, so drafts made through them always have a value to
    // unbox.
    return (Boolean)PrimitiveAssociationSemantics.get(draftComment, "previewEnabled", Boolean.class, null);
  }

  @Override
  public void setPreviewEnabled(boolean previewEnabled, Entity draftComment) {
    PrimitiveAssociationSemantics.set(draftComment, "previewEnabled", Boolean.valueOf(previewEnabled), Boolean.class);
  }

  public static Entity constructor(String text, Entity owner, Entity issue, Entity _entity) {
   Entity draftComment;
    if(EntityOperations.equals(_entity, null)) {
      draftComment = DnqUtils.getCurrentTransientSession().newEntity("DraftComment");
    } else {
      draftComment = _entity;
    }
    // The base constructor fills the common comment fields before the draft-specific links are
    // set.
    BaseCommentImpl.constructor(text,draftComment);
    UndirectedAssociationSemantics.setManyToOne(owner, "draftComments", "owner", draftComment);
    DirectedAssociationSemantics.setToOne(draftComment, "issue", issue);
    PrimitiveAssociationSemantics.set(draftComment, "previewEnabled", Boolean.valueOf(false), Boolean.class);
    return draftComment;
  }

  public static Entity constructor(Entity owner, Entity issue, Entity _entity) {
    // A draft with no text, built through the full constructor.
    Entity draftComment = constructor("",owner,issue,_entity);
    return draftComment;
  }

}
