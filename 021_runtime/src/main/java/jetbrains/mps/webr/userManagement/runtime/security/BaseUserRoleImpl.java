/*
 * Registers this instance under the entity type "BaseUserRole" in run(). The static constructor
 * then looks up that registered instance to create new entities of the type.
 */
package jetbrains.mps.webr.userManagement.runtime.security;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class BaseUserRoleImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "BaseUserRole";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    return entity;
  }

  /**
   * This relies on run() having been called before, so the lookup finds an instance.
   */
  public static Entity constructor() {
    return ((BaseUserRoleImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }
}
