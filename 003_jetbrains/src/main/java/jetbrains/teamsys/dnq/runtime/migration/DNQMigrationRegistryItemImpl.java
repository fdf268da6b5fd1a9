/*
 * Persistent registry entries that record the number, signature and title of each applied
 * migration. The container creates one entry after a migration succeeds, and on later runs it
 * reads entries back by number to decide whether to skip or re-apply.
 */
package jetbrains.teamsys.dnq.runtime.migration;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class DNQMigrationRegistryItemImpl extends BasePersistentClassImpl {


  public void run() {
    // Registers this instance under the entity type name so the container can fetch it later to
    // format a conflicting entry.
    DnqUtils.setPersistentClassInstance("DNQMigrationRegistryItem", this);
  }

  public String getDubugText(Entity _this) {
    return "migration #" + PrimitiveAssociationSemantics.get(_this, "migration_number", Integer.class, null) + " [" + PrimitiveAssociationSemantics.get(_this, "migration_signature", String.class, null) + "] '" + PrimitiveAssociationSemantics.getBlobAsString(_this, "migration_title") + "'";
  }

  public static Entity constructor(final AbstractMigration migrationBean, Entity _this) {
    // A null entity means a new entry is created in the current transient session; otherwise the
    // given entity is overwritten.
    if (EntityOperations.equals(_this, null)) {
      _this = DnqUtils.getCurrentTransientSession().newEntity("DNQMigrationRegistryItem");
    }
    PrimitiveAssociationSemantics.set(_this, "migration_number", Integer.valueOf(migrationBean.getNumber()), Integer.class);
    PrimitiveAssociationSemantics.set(_this, "migration_signature", migrationBean.getSignature(), String.class);
    // Stored as a blob through titleAsString, so a null title is saved as "-".
    PrimitiveAssociationSemantics.setBlob(_this, "migration_title", migrationBean.titleAsString());
    return _this;
  }

}
