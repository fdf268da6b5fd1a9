/*
 * Persistent-class behaviour for BaseUser entities: run registers this object with DnqUtils under
 * "BaseUser", and the static constructor fills in a user entity's basic properties.
 */
package jetbrains.mps.webr.userManagement.runtime.user;

import com.jetbrains.teamsys.database.BasePersistentClass;
import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class BaseUserImpl extends BasePersistentClass {
  public BaseUserImpl() {
  }

  public void run() {
    DnqUtils.setPersistentClassInstance("BaseUser", this);
  }

  /**
   * A null _entity creates a new BaseUser in the current transient session, so one must be open; a
   * passed entity is reused. Username, password and email are stored as given, with no checks.
   */
  public static Entity constructor(String username, String password, String email, Entity _entity) {
    Entity entity;
    if (EntityOperations.equals(_entity, null)) {
      entity = DnqUtils.getCurrentTransientSession().newEntity("BaseUser");
    } else {
      entity = _entity;
    }

    PrimitiveAssociationSemantics.set(entity, "username", username, String.class);
    PrimitiveAssociationSemantics.set(entity, "password", password, String.class);
    PrimitiveAssociationSemantics.set(entity, "email", email, String.class);
    return entity;
  }
}
