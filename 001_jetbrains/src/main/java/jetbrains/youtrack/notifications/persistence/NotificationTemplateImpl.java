/*
 * Creates and updates notification template entities. Each holds a template id, its text as a blob
 * and a last-modified time in milliseconds. run registers this instance for the entity type, and
 * the static constructor fetches that instance to build the entity.
 */
package jetbrains.youtrack.notifications.persistence;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class NotificationTemplateImpl extends BasePersistentClassImpl {

  private static String __ENTITY_TYPE__ = "NotificationTemplate";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * Subclasses pass their own entity type here, so their entities get the same id, content and
   * timestamp properties.
   */
  protected Entity _constructor(String id, String content, String _entityType_) {
    Entity _created_ = super._constructor(_entityType_);
    PrimitiveAssociationSemantics.set(_created_, "freemarkerId", id, String.class);
    PrimitiveAssociationSemantics.setBlob(_created_, "content", content);
    // The creation time counts as the first modification, so lastModified is set from the start.
    PrimitiveAssociationSemantics.set(_created_, "lastModified", System.currentTimeMillis(), Long.class);
    return _created_;
  }

  //static constructor

  public static Entity constructor(String id, String content) {
    return ((NotificationTemplateImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(id, content, __ENTITY_TYPE__);
  }

  //instance methods
  
  public void setContent(String content, Entity template) {
    // Replacing the content also refreshes lastModified, which keeps the timestamp in step with
    // the blob.
    PrimitiveAssociationSemantics.setBlob(template, "content", content);
    PrimitiveAssociationSemantics.set(template, "lastModified", System.currentTimeMillis(), Long.class);
  }
  
}
