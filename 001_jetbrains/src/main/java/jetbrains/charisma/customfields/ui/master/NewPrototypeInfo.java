/*
 * Describes a custom field prototype that is not yet stored. The prototype entity is made lazily
 * from the type and the current name on the first getPrototype call, and that instance is returned
 * until clear drops it. checkRemoved looks only at an entity that was actually made.
 */
package jetbrains.charisma.customfields.ui.master;

import com.jetbrains.teamsys.dnq.database.EntityOperations;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.exodus.entitystore.Entity;

/**
 * A field prototype the wizard will create: its type and name. The prototype is made when the
 * wizard first asks for it, and forgotten by clear.
 */
public class NewPrototypeInfo implements PrototypeInfo {
  private final CustomFieldType type;
  private String name;
  /**
   * Null until getPrototype first runs, and null again after clear. The next getPrototype after
   * that makes a new entity.
   */
  private Entity prototype;

  public NewPrototypeInfo(CustomFieldType type, String name) {
    this.type = type;
    this.name = name;
  }

  public void clear() {
    prototype = null;
  }

  public Entity getPrototype() {
    if (EntityOperations.equals(prototype, null)) {
      // The name is read only when the entity is made. A setName call after that does not change a
      // prototype that already exists.
      prototype = CustomFieldPrototypeImpl.constructor(name, type);
    }
    return prototype;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public CustomFieldType getType() {
    return type;
  }

  /**
   * A prototype still to be made cannot have been removed; one made already can.
   */
  public void checkRemoved() throws MasterException {
    // While prototype is null, the check passes without touching the store.
    if (!(EntityOperations.equals(prototype, null)) && EntityOperations.isRemoved(prototype)) {
      throw new MasterException("Prototype was removed");
    }
  }
}
