/*
 * Base persistent class for the "Avatar" entity type. run registers this instance under "Avatar"
 * so DnqUtils can look it up by class name. getAvatarUrl has no URL logic of its own and only
 * works through subclass overrides. The static constructor either reuses a given entity or creates
 * a new one, and subclasses call it on their own entity.
 */
package jetbrains.charisma.user.avatar;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class AvatarImpl extends BasePersistentClassImpl {
  public void run() {
    DnqUtils.setPersistentClassInstance("Avatar", this);

  }

  /**
   * Rejects a null entity with a NullPointerException; for any other entity it throws
   * UnsupportedOperationException, so a usable URL only ever comes from a subclass override.
   */
  public String getAvatarUrl(Entity this_User) {
    if (EntityOperations.equals(this_User, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }


  /**
   * Passing a non-null entity reuses it, which is how subclass constructors chain here without
   * creating a second entity; a null argument creates a fresh "Avatar" in the current transient
   * session.
   */
  protected static Entity constructor(Entity __entity__) {
    Entity this_Avatar = __entity__;
    if (EntityOperations.equals(__entity__, null)) {
      this_Avatar = DnqUtils.getCurrentTransientSession().newEntity("Avatar");
    }

    return this_Avatar;
  }

}
