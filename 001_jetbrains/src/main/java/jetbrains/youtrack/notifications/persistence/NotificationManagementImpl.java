/*
 * Registers a shared instance for the NotificationManagement entity type and creates bare entities
 * of that type through it. The static constructor fetches the instance that run registered and
 * casts it, so run has to happen first.
 */
package jetbrains.youtrack.notifications.persistence;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class NotificationManagementImpl extends BasePersistentClassImpl {

  private static String __ENTITY_TYPE__ = "NotificationManagement";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  protected Entity _constructor(String _entityType_) {
    Entity _created_ = super._constructor(_entityType_);
    return _created_;
  }

  //static constructor

  public static Entity constructor() {
    return ((NotificationManagementImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

}
