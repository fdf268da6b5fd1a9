/*
 * Persistent-class logic for BaseUserData entities, which tie a login string to a user entity
 * through the "login" property and the "user" link. Both the static constructor and the protected
 * _constructor set those two fields. The static one creates the entity in the current transient
 * session only when none is passed, so subtype constructors can create their own entity type and
 * then reuse it. reassign has no behaviour here and must be overridden.
 */
package jetbrains.charisma.authentication;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class BaseUserDataImpl extends BasePersistentClassImpl {

  /**
   * Registers this instance as the persistent-class handler for the "BaseUserData" type.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance("BaseUserData", this);
  }

  protected Entity _constructor(String login, Entity user, String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    PrimitiveAssociationSemantics.set(entity, "login", login, String.class);
    DirectedAssociationSemantics.setToOne(entity, "user", user);
    return entity;
  }

  public void reassign(Entity to, Entity entity) {
    // A null entity is reported as a NullPointerException before the abstract-method error, so
    // callers can tell the two cases apart.
    if (EntityOperations.equals(entity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  /**
   * Creates a BaseUserData entity, or initializes the given one.
   */
  public static Entity constructor(String login, Entity user, Entity _entity) {
    Entity entity;
    if (EntityOperations.equals(_entity, null)) {
      entity = DnqUtils.getCurrentTransientSession().newEntity("BaseUserData");
    } else {
      entity = _entity;
    }
    PrimitiveAssociationSemantics.set(entity, "login", login, String.class);
    DirectedAssociationSemantics.setToOne(entity, "user", user);
    return entity;
  }
}
