/*
 * Adapts an already persisted custom field prototype entity to PrototypeInfo by reading its name
 * and type from the entity and raising MasterException once the entity has been removed. The only
 * state is the final entity reference, so clear has nothing to reset.
 */
package jetbrains.charisma.customfields.ui.master;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class ExistingPrototypeInfo implements PrototypeInfo {
  protected final Entity prototype;

  public ExistingPrototypeInfo(Entity prototype) {
    this.prototype = prototype;
  }

  public void clear() {
  }

  public Entity getPrototype() {
    return this.prototype;
  }

  public String getName() {
    // Reads the "name" property directly from the stored entity, with null as the default.
    return PrimitiveAssociationSemantics.get(this.prototype, "name", String.class, null);
  }

  public CustomFieldType getType() {
    // The type is not a stored property here. It is resolved through the
    // "AbstractCustomFieldPrototype" persistent class instance, which computes the type from the
    // entity.
    AbstractCustomFieldPrototypeImpl prototypeImpl = (AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(this.prototype, "AbstractCustomFieldPrototype");
    return prototypeImpl.getType(this.prototype);
  }

  /**
   * Reports deletion as a MasterException rather than a return value, with the message "Prototype
   * was removed".
   */
  public void checkRemoved() throws MasterException {
    if (EntityOperations.isRemoved(this.prototype)) {
      throw new MasterException("Prototype was removed");
    }
  }
}
