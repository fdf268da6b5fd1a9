/*
 * Persistent class for Notification entities: run registers it, history saving is enabled
 * unconditionally, and the constructor reuses the given entity or creates a new one without
 * setting any properties.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class NotificationImpl extends BasePersistentClassImpl {
  public NotificationImpl() {
    super();
  }

  public void run() {
    DnqUtils.setPersistentClassInstance("Notification", this);
  }

  @Override
  public boolean evaluateSaveHistoryCondition(Entity thisEntity) {
    return true;
  }

  public static Entity constructor(Entity _entity) {
    Entity entity;

    if (EntityOperations.equals(_entity, null)) {
      entity = DnqUtils.getCurrentTransientSession().newEntity("Notification");
    } else {
      entity = _entity;
    }

    return entity;
  }
}
