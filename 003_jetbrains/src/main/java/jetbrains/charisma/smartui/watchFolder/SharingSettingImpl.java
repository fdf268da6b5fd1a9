/*
 * Registers the handler for the SharingSetting persistent class and creates SharingSetting
 * entities, either new in the current transient session or by adopting an entity the caller
 * already has.
 */
package jetbrains.charisma.smartui.watchFolder;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class SharingSettingImpl extends BasePersistentClassImpl {
  public void run() {
    DnqUtils.setPersistentClassInstance("SharingSetting", this);
  }

  /**
   * A new SharingSetting.
   */
  public static Entity constructor() {
    return constructor(null);
  }

  public static Entity constructor(Entity _entity) {
    Entity entity;
    // A null argument makes a new entity; any other entity is returned unchanged, with no fields
    // set.
    if (EntityOperations.equals(_entity, null)) {
      entity = DnqUtils.getCurrentTransientSession().newEntity("SharingSetting");
    } else
    {
      entity = _entity;
    }
    return entity;
  }
}
