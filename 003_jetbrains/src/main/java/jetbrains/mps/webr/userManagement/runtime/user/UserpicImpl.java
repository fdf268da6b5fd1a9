/*
 * Persistent-class behaviour for Userpic entities: run registers this object with DnqUtils under
 * "Userpic", constructor creates or reuses the entity, and getPictureUrl is left for subclasses to
 * supply.
 */
package jetbrains.mps.webr.userManagement.runtime.user;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class UserpicImpl extends BasePersistentClassImpl {
  public UserpicImpl() {
  }

  public void run() {
    DnqUtils.setPersistentClassInstance("Userpic", this);
  }

  public String getPictureUrl(Entity entity) {
    if (EntityOperations.equals(entity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    // A non-null entity still ends up here, so every concrete userpic kind has to override
    // getPictureUrl.
    throw new UnsupportedOperationException("Abstract method called.");
  }

  public static Entity constructor(Entity _entity) {
    Entity entity;
    if (EntityOperations.equals(_entity, null)) {
      entity = DnqUtils.getCurrentTransientSession().newEntity("Userpic");
    } else {
      entity = _entity;
    }

    return entity;
  }
}
