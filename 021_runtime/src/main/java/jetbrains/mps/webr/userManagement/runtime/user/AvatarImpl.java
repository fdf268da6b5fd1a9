/*
 * Base class for "Avatar" entities. It registers itself under that type in run(), and its
 * getAvatarUrl overloads work as abstract methods that subclasses override.
 */
package jetbrains.mps.webr.userManagement.runtime.user;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class AvatarImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "Avatar";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    return entity;
  }

  /**
   * Throws NullPointerException for a null entity and UnsupportedOperationException for any other
   * entity.
   */
  public String getAvatarUrl(Entity entity) {
    if (EntityOperations.equals(entity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  /**
   * The dimension argument is ignored here, and the null check and exception follow the
   * one-argument overload.
   */
  public String getAvatarUrl(Integer dimension, Entity entity) {
    if (EntityOperations.equals(entity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  /**
   * Protected, so only this package and subclasses can create plain Avatar entities.
   */
  protected static Entity constructor() {
    return ((AvatarImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }
}
