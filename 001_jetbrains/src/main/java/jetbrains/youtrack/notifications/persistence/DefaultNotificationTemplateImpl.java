/*
 * Registers itself as the persistent class for DefaultNotificationTemplate entities and manages
 * the optional custom template linked from each one. getContent reads the custom content while a
 * live custom exists, addCustomTemplate creates or updates the custom, and deleteCustomTemplate
 * unlinks and removes it.
 */
package jetbrains.youtrack.notifications.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * A notification template as the program ships it, which an administrator may override with a
 * custom template ("customNotificationTemplate"); the custom content wins while it exists.
 */
public class DefaultNotificationTemplateImpl extends NotificationTemplateImpl {
  private static String __ENTITY_TYPE__ = "DefaultNotificationTemplate";

  public void run() {
    // Registers this instance so the static constructor and the DnqUtils lookups by entity type
    // find it; constructor depends on this having run.
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String id, String content, String _entityType_) {
    return super._constructor(id, content, _entityType_);
  }

  public static Entity constructor(String id, String content) {
    return ((DefaultNotificationTemplateImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(id, content, __ENTITY_TYPE__);
  }

  private static Entity getCustom(Entity template) {
    Entity custom = AssociationSemantics.getToOne(template, "customNotificationTemplate");
    // A custom entity that was removed but is still linked counts as absent, so content falls back
    // to the shipped text.
    return (EntityOperations.equals(custom, null) || EntityOperations.isRemoved(custom) ? null : custom);
  }

  public String getContent(Entity template) {
    Entity custom = getCustom(template);
    return PrimitiveAssociationSemantics.getBlobAsString((custom != null ? custom : template), "content");
  }

  public void addCustomTemplate(String content, Entity template) {
    Entity custom = getCustom(template);
    if (custom != null) {
      ((CustomNotificationTemplateImpl) DnqUtils.getPersistentClassInstance(custom, "CustomNotificationTemplate")).setContent(content, custom);
    } else {
      // The new custom template copies the default's freemarkerId, so both stay under the same id.
      DirectedAssociationSemantics.setToOne(template, "customNotificationTemplate", CustomNotificationTemplateImpl.constructor((String) PrimitiveAssociationSemantics.get(template, "freemarkerId", String.class, null), content));
    }
  }

  public void deleteCustomTemplate(Entity template) {
    Entity custom = getCustom(template);
    // The link is cleared before the custom entity is removed. Clearing happens even with no live
    // custom, which also drops a link to a removed one.
    DirectedAssociationSemantics.setToOne(template, "customNotificationTemplate", null);
    if (custom != null) {
      EntityOperations.remove(custom);
    }
  }
}
