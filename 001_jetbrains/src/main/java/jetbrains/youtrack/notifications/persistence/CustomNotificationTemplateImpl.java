/*
 * Registers an instance of this class under the "CustomNotificationTemplate" entity type, and
 * creates entities of that type through the parent's construction logic.
 */
package jetbrains.youtrack.notifications.persistence;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class CustomNotificationTemplateImpl extends NotificationTemplateImpl {
  private static String __ENTITY_TYPE__ = "CustomNotificationTemplate";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String fId, String cont, String _entityType_) {
    Entity self = super._constructor(fId, cont, _entityType_);
    return self;
  }

  public static Entity constructor(String fId, String cont) {
    // Looks up the instance that run() registered for this entity type and passes that type on, so
    // the parent builds a CustomNotificationTemplate entity.
    return ((CustomNotificationTemplateImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(fId, cont, __ENTITY_TYPE__);
  }
}
