/*
 * Persistent-class logic for "CaptchaConfig" entities: run registers the instance, constructor
 * creates a config that starts disabled, and reset clears both reCAPTCHA keys.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class CaptchaConfigImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "CaptchaConfig";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    // New configs store an explicit false, so the enabled flag always has a value from creation
    // on.
    PrimitiveAssociationSemantics.set(entity, "enabled", Boolean.valueOf(false), Boolean.class);
    return entity;
  }

  /**
   * Clears only the keys; the enabled flag keeps its value.
   */
  public void reset(Entity entity) {
    PrimitiveAssociationSemantics.set(entity, "publicKey", null, String.class);
    PrimitiveAssociationSemantics.set(entity, "privateKey", null, String.class);
  }

  public static Entity constructor() {
    return ((CaptchaConfigImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }
}
