/*
 * Stores a scaled image of a file as an AttachmentThumbnail entity, linked to its source through
 * "imageFile". getThumbnail finds the first thumbnail for a file and then picks one of three
 * paths: create one when none exists, resize it when its stored width or height differs from the
 * request, or return it as is. After a create or a resize it commits the current session.
 * Construction copies the name, size, MIME type and charset from the source file and stores the
 * image blob. run() registers this instance under the entity type name, and the static methods
 * fetch it again through DnqUtils.
 */
package jetbrains.charisma.smartui.panel.attachment;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.files.FileMeta;
import jetbrains.teamsys.dnq.runtime.files.PersistentFileImpl;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class AttachmentThumbnailImpl extends PersistentFileImpl {
  /**
   * The entity type name used for registration, instance lookup and new entities.
   */
  private static String __ENTITY_TYPE__ = "AttachmentThumbnail";
  public AttachmentThumbnailImpl() {
  }
  /**
   * constructor() looks this instance up by type name, so it relies on this registration.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }
  /**
   * Width and height are stored before createThumbnail because that method reads them back from
   * the entity to size the image.
   */
  protected Entity _constructor(Entity file, int width, int height, String _entityType_) {
    Entity _wrappee_ = super._constructor(_entityType_);
    DirectedAssociationSemantics.setToOne(_wrappee_, "imageFile", file);
    PrimitiveAssociationSemantics.set(_wrappee_, "width", width, Integer.class);
    PrimitiveAssociationSemantics.set(_wrappee_, "height", height, Integer.class);
    createThumbnail(file, _wrappee_);
    return _wrappee_;
  }
  private void createThumbnail(Entity file, Entity _wrappee_) {
    FileMeta meta = new FileMeta(file);
    // The blob is produced from the source file at the width and height just stored on the
    // thumbnail.
    PrimitiveAssociationSemantics.setBlob(_wrappee_, "content", ((PersistentFileImpl)DnqUtils.getPersistentClassInstance(file, "PersistentFile")).getThumbnail(PrimitiveAssociationSemantics.get(_wrappee_, "width", Integer.class, null), PrimitiveAssociationSemantics.get(_wrappee_, "height", Integer.class, null), true, meta, file));
    PrimitiveAssociationSemantics.set(_wrappee_, "name", ((PersistentFileImpl)DnqUtils.getPersistentClassInstance(file, "PersistentFile")).getName(file), String.class);
    // The size comes from the FileMeta of the source file, not from the generated blob.
    PrimitiveAssociationSemantics.set(_wrappee_, "size", meta.getSize(), Long.class);
    PrimitiveAssociationSemantics.set(_wrappee_, "mimeType", PrimitiveAssociationSemantics.get(file, "mimeType", String.class, null), String.class);
    PrimitiveAssociationSemantics.set(_wrappee_, "charset", PrimitiveAssociationSemantics.get(file, "charset", String.class, null), String.class);
  }
  /**
   * Records the new bounds on the entity first, then has the parent class rescale the content.
   */
  public void resize(int maxWidth, int maxHeight, Entity _wrappee_) {
    PrimitiveAssociationSemantics.set(_wrappee_, "width", maxWidth, Integer.class);
    PrimitiveAssociationSemantics.set(_wrappee_, "height", maxHeight, Integer.class);
    super.resize(maxWidth, maxHeight, true, _wrappee_);
  }
  public static Entity constructor(Entity file, int width, int height) {
    return ((AttachmentThumbnailImpl)DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(file, width, height, __ENTITY_TYPE__);
  }
  public static Entity getThumbnail(Entity file, int width, int height) {
    // Only the first thumbnail linked to the file is considered, even if more than one exists.
    Entity thumb = QueryOperations.getFirst(QueryOperations.query(null, "AttachmentThumbnail", new LinkEqual("imageFile", file)));
    // Example: a stored 100x80 thumbnail asked for at 100x80 is returned unchanged. Asked for at
    // 120x120, it is resized to 120x120.
    if (EntityOperations.equals(thumb, null)) {
      thumb = constructor(file, width, height);
      // Commits the new entity in the current session before returning it.
      DnqUtils.getCurrentTransientSession().intermediateCommit();
    } else if (!((PrimitiveAssociationSemantics.get(thumb, "width", Integer.class, null) == width) && (PrimitiveAssociationSemantics.get(thumb, "height", Integer.class, null) == height))) {
      ((AttachmentThumbnailImpl)DnqUtils.getPersistentClassInstance(thumb, "AttachmentThumbnail")).resize(width, height, thumb);
      // Commits the updated width, height and content the same way.
      DnqUtils.getCurrentTransientSession().intermediateCommit();
    }
    return thumb;
  }
}
