/*
 * Base persistent class for policies that map a mail sender to a user. Its resolveUser acts as an
 * abstract method that always throws, so a subclass must override it, as FindUserPolicyImpl does.
 */
package jetbrains.youtrack.mailbox.persistent;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class FromPolicyImpl extends BasePersistentClassImpl{

  private static String __ENTITY_TYPE__ = "FromPolicy";

  public FromPolicyImpl() {
  }

  public void run() {
    // Registers this instance under "FromPolicy" so the static constructor can find it; each
    // subclass registers under its own type.
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  protected Entity _constructor(String _entityType_) {
    Entity _e = super._constructor(_entityType_);
    return _e;
  }

  public Tuples._2<Entity, String> resolveUser(String from, String email, Entity entity) {
    if (EntityOperations.equals(entity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    } else {
      throw new UnsupportedOperationException("Abstract method called.");
    }
  }

  public static Entity constructor() {
    return ((FromPolicyImpl) DnqUtils.<FromPolicyImpl>getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }
}
