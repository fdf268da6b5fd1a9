/*
 * Models a user's unsent comment on an issue. There is one draft per owner and issue, created by
 * getOrCreate, which finds an existing match or creates one with an empty text. report() turns the
 * draft into a real issue comment, moves its attachments onto the issue, and then clears the draft
 * so it can be reused. Draft attachments are linked both to the draft and to the draft's issue,
 * and flagged as draft until they are reported.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.io.InputStream;
import java.util.Set;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.NotNull;

public class DraftCommentImpl extends BaseCommentImpl {

  private  static  String  __ENTITY_TYPE__ = "DraftComment";  
  
  
  
  public  void  run()  {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(final Entity owner, final Entity issue, String _entityType_) {
    Entity _this = super._constructor(_entityType_);
    // The link is set from the owner side, so the owner's "draftComments" list includes the new
    // draft.
    UndirectedAssociationSemantics.setManyToOne(owner, "draftComments", "owner", _this);
    DirectedAssociationSemantics.setToOne(_this, "issue", issue);
    PrimitiveAssociationSemantics.setBlobWithFixedNewlines(_this, "text", "");
    PrimitiveAssociationSemantics.set(_this, "created", Long.valueOf(System.currentTimeMillis()));
    return _this;
  }

  @Override
  public boolean isPropertyRequired(final String name, final Entity _this) {
    // Only "text" is considered, and isCommentTextRequired always returns false for drafts, so no
    // property is ever required.
    if (name.equals("text")) {
      return isCommentTextRequired(_this);
    }
    return false;
  }

  @Override
  public Entity getIssue(final Entity _this) {
    return AssociationSemantics.getToOne(_this, "issue");
  }

  @Override
  public Entity getAuthor(final Entity _this) {
    return AssociationSemantics.getToOne(_this, "owner");
  }

  @Override
  public void copy(final Entity comment, final Entity _this) {
    super.copy(comment, _this);
    // Owner and issue links are copied only when the source is also a draft. For other comment
    // types, only the base copy applies.
    if (DnqUtils._instanceOf(comment, "DraftComment")) {
      final Entity c = DnqUtils.cast(comment, "DraftComment");
      UndirectedAssociationSemantics.setManyToOne(AssociationSemantics.getToOne(c, "owner"), "draftComments", "owner", _this);
      DirectedAssociationSemantics.setToOne(_this, "issue", AssociationSemantics.getToOne(c, "issue"));
    }
  }

  public void report(final Entity _this) {
    // The issue comment is built while the draft still holds its text and attachments. clear()
    // runs last because it empties both.
    Entity comment = IssueCommentImpl.constructor(_this);
    moveAttachmentsToIssue(comment, _this);
    ((IssueImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(_this, "issue"), "Issue")).update(AssociationSemantics.getToOne(_this, "issue"));
    clear(_this);
  }

  private void moveAttachmentsToIssue(final Entity comment, final Entity _this) {
    for (Entity a : Sequence.fromIterable(AssociationSemantics.getToMany(_this, "attachments"))) {
      ((IssueAttachmentImpl) DnqUtils.getPersistentClassInstance(a, "IssueAttachment")).setDraft(false, a);
      ((IssueImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(_this, "issue"), "Issue")).addAttachment(a, AssociationSemantics.getToOne(_this, "issue"));
      // Each moved attachment takes the new comment's creation time, so it sorts alongside that
      // comment on the issue.
      PrimitiveAssociationSemantics.set(a, "created", (Long) PrimitiveAssociationSemantics.get(comment, "created", null));
      // The permitted group is copied only when the draft has one, so an attachment keeps any
      // group it already had.
      if (!(EntityOperations.equals(AssociationSemantics.getToOne(_this, "permittedGroup"), null))) {
        DirectedAssociationSemantics.setToOne(a, "permittedGroup", AssociationSemantics.getToOne(_this, "permittedGroup"));
      }
    }
  }

  public void addAttachment(final Entity attachment, final Entity _this) {
    ((IssueAttachmentImpl) DnqUtils.getPersistentClassInstance(attachment, "IssueAttachment")).setDraft(true, attachment);
    DirectedAssociationSemantics.createToMany(_this, "attachments", attachment);
    DirectedAssociationSemantics.setToOne(attachment, "issue", AssociationSemantics.getToOne(_this, "issue"));
  }

  public void removeAttachment(final Entity attachment, final Entity _this) {
    DirectedAssociationSemantics.removeToMany(_this, "attachments", attachment);
    // The attachment entity is kept but marked removed, and its content blob is set to null.
    PrimitiveAssociationSemantics.setBlob(attachment, "content", (InputStream) null);
    PrimitiveAssociationSemantics.set(attachment, "removed", Boolean.valueOf(true), Boolean.class);
  }

  public Iterable<Entity> getAttachments(final Entity _this) {
    // Sorted by "created", oldest first.
    return QueryOperations.query(AssociationSemantics.getToMany(_this, "attachments"), "IssueAttachment", new SortByProperty(null, "created", true));
  }

  public Iterable<Entity> getAttachmentsUnsorted(final Entity _this) {
    return AssociationSemantics.getToMany(_this, "attachments");
  }

  public boolean hasAttachments(final Entity _this) {
    return !(QueryOperations.isEmpty(AssociationSemantics.getToMany(_this, "attachments")));
  }

  private void clear(final Entity _this) {
    PrimitiveAssociationSemantics.setBlobWithFixedNewlines(_this, "text", "");
    // Only the links are cleared here. The attachments themselves have already been attached to
    // the issue by report().
    DirectedAssociationSemantics.clearToMany(_this, "attachments");
    DirectedAssociationSemantics.setToOne(_this, "permittedGroup", null);
    Long now = System.currentTimeMillis();
    // Created and updated both get the same new timestamp, so the reused draft looks freshly
    // started.
    PrimitiveAssociationSemantics.set(_this, "created", now);
    PrimitiveAssociationSemantics.set(_this, "updated", now);
  }

  @Override
  public void checkLicense(final Entity _this) {
  }

  public void update(final Entity comment, final Entity _this) {
    // Copies only the text blob from the given comment. Attachments and links are left unchanged.
    PrimitiveAssociationSemantics.setBlobWithFixedNewlines(_this, "text", PrimitiveAssociationSemantics.getBlobAsString(comment, "text"));
  }

  @Override
  public boolean isCommentTextRequired(final Entity _this) {
    return false;
  }

  public static Entity constructor(final Entity owner, final Entity issue) {
    return ((DraftCommentImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(owner, issue, __ENTITY_TYPE__);
  }

  public static Entity getOrCreate(final Entity owner, final Entity issue) {
    // Looks up by owner and issue only, so an existing draft with any text or creation time is
    // returned instead of a new one.
    return findOrCreate(owner, issue, new String[]{"owner", "issue"});
  }

  protected static QueryingEntityCreator getEntityCreator(final String entityType, final Entity owner, final Entity issue, final Set<String> queriedParams) {
    // The parent creator supplies the base query. The named parameters then narrow it one filter
    // at a time.
    final QueryingEntityCreator parent = BasePersistentClassImpl.getEntityCreator(entityType, queriedParams);
    final Entity capturedOwner = owner;
    final Entity capturedIssue = issue;
    final String capturedText = "";
    // The timestamp is taken once when the creator is built. A query on "created" and the new
    // entity therefore use the same value.
    final Long capturedCreated = System.currentTimeMillis();
    return new QueryingEntityCreator(entityType) {
      public Iterable<Entity> query() {
        Iterable<Entity> result = parent.query();
        if (queriedParams.contains("owner")) {
          result = QueryOperations.query(result, "DraftComment", new LinkEqual("owner", capturedOwner));
        }
        if (queriedParams.contains("issue")) {
          result = QueryOperations.query(result, "DraftComment", new LinkEqual("issue", capturedIssue));
        }
        if (queriedParams.contains("text")) {
          result = QueryOperations.query(result, "DraftComment", new PropertyEqual("text", ""));
        }
        if (queriedParams.contains("created")) {
          result = QueryOperations.query(result, "DraftComment", new PropertyEqual("created", capturedCreated));
        }
        return result;
      }
      // Gives a newly created entity the same initial state as _constructor: owner link, issue
      // link, empty text and creation time.
      public void created(@NotNull final Entity entity) {
        parent.created(entity);
        UndirectedAssociationSemantics.setManyToOne(capturedOwner, "draftComments", "owner", entity);
        DirectedAssociationSemantics.setToOne(entity, "issue", capturedIssue);
        PrimitiveAssociationSemantics.setBlobWithFixedNewlines(entity, "text", "");
        PrimitiveAssociationSemantics.set(entity, "created", capturedCreated);
      }
    };
  }

  public static Entity findOrCreate(final Entity owner, final Entity issue, final String[] queriedParams) {
    return getEntityCreator(__ENTITY_TYPE__, owner, issue, BasePersistentClassImpl.buildSet(queriedParams)).create();
  }

}
