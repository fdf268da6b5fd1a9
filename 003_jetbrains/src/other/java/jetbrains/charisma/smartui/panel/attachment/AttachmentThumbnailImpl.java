/*
 * Keeps resized thumbnails of attachment files as "AttachmentThumbnail" entities, each linked to
 * its attachment through "imageFile". getThumbnail looks up the first such entity for an
 * attachment. It creates one through constructor when none exists, or resizes it when the
 * requested width or height differ, and commits each change at once. constructor stores the size
 * before createThumbnail reads it back to generate the image blob and copy the file metadata.
 */
package jetbrains.charisma.smartui.panel.attachment;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.teamsys.dnq.runtime.files.FileMeta;
import jetbrains.teamsys.dnq.runtime.files.PersistentFileImpl;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class AttachmentThumbnailImpl extends PersistentFileImpl  {
  @Override
  public void run() {
    // This instance is registered under "AttachmentThumbnail". The static methods below fetch it
    // by that name to call createThumbnail and resize on a thumbnail entity.
    DnqUtils.setPersistentClassInstance("AttachmentThumbnail", this);
  }

  private void createThumbnail(final Entity attachment, Entity thumb) {
    FileMeta meta = new FileMeta(attachment);
    // The blob comes from the attachment's own PersistentFile implementation, at the width and
    // height already stored on thumb, so those must be set before this call.
    PrimitiveAssociationSemantics.setBlob(thumb, "content", ((PersistentFileImpl)DnqUtils.getPersistentClassInstance((attachment), "PersistentFile")).getThumbnail(PrimitiveAssociationSemantics.get(thumb, "width", Integer.class, null), PrimitiveAssociationSemantics.get(thumb, "height", Integer.class, null), true, meta, attachment));
    PrimitiveAssociationSemantics.set(thumb, "name", ((PersistentFileImpl)DnqUtils.getPersistentClassInstance((attachment), "PersistentFile")).getName(attachment), String.class);
    // Size, mime type and charset are copied from the attachment, not measured on the generated
    // thumbnail.
    PrimitiveAssociationSemantics.set(thumb, "size", meta.getSize(), Long.class);
    PrimitiveAssociationSemantics.set(thumb, "mimeType", PrimitiveAssociationSemantics.<String>get(attachment, "mimeType", String.class, null), String.class);
    PrimitiveAssociationSemantics.set(thumb, "charset", PrimitiveAssociationSemantics.<String>get(attachment, "charset", String.class, null), String.class);
  }

  @Override
  public void resize(final int newWidth, final int newHeight, final Entity thumb) {
    // The new size is stored before the base resize runs, so the entity holds the dimensions its
    // image is resized to.
    PrimitiveAssociationSemantics.set(thumb, "width", newWidth, Integer.class);
    PrimitiveAssociationSemantics.set(thumb, "height", newHeight, Integer.class);
    super.resize(newWidth, newHeight, true, thumb);
  }

  public static Entity constructor(final Entity attachment, final int width, final int height, Entity _this) {
    // A null _this gets a fresh entity in the current transient session. A given entity is
    // overwritten with the new link, size and content.
    if (EntityOperations.equals(_this, null)) {
      _this = DnqUtils.getCurrentTransientSession().newEntity("AttachmentThumbnail");
    }
    DirectedAssociationSemantics.setToOne(_this, "imageFile", attachment);
    PrimitiveAssociationSemantics.set(_this, "width", width, Integer.class);
    PrimitiveAssociationSemantics.set(_this, "height", height, Integer.class);
    ((AttachmentThumbnailImpl)DnqUtils.getPersistentClassInstance((_this), "AttachmentThumbnail")).createThumbnail(attachment, _this);
    return _this;
  }

  public static Entity getThumbnail(final Entity attachment, final int width, final int height) {
    Entity thumb = QueryOperations.getFirst(new TreeKeepingEntityIterable(null, "AttachmentThumbnail", new QueryTree.LinkEqual("imageFile", attachment)));
    if (EntityOperations.equals(thumb, null)) {
      thumb = constructor(attachment, width, height, null);
      DnqUtils.getCurrentTransientSession().intermediateCommit();
    } else {
      // For example, a stored 100x80 thumbnail requested as 100x80 is returned unchanged, while a
      // request for 200x80 resizes that same entity in place instead of creating a second one.
      if (PrimitiveAssociationSemantics.<Integer>get(thumb, "width", Integer.class, null) != width ||
           PrimitiveAssociationSemantics.<Integer>get(thumb, "height", Integer.class, null) != height) {
        ((AttachmentThumbnailImpl)DnqUtils.getPersistentClassInstance((thumb), "AttachmentThumbnail")).resize(width, height, thumb);
        DnqUtils.getCurrentTransientSession().intermediateCommit();
      }
    }
    return thumb;
  }
}
