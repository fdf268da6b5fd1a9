/*
 * Records one measurement of free disk space as an entity, storing the byte count passed in and
 * the time of creation in milliseconds. run() registers this instance under the entity type name,
 * and the static constructor() uses that registration to build each record.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class FreeDiskSpaceMeterageImpl extends BasePersistentClassImpl {

  private  static  String  __ENTITY_TYPE__ = "FreeDiskSpaceMeterage";  
  
  
  
  public  void  run()  {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(final long freeSpace, String _entityType_) {
    Entity _this = super._constructor(_entityType_);
    PrimitiveAssociationSemantics.set(_this, "freeDiskSpace", Long.valueOf(freeSpace), Long.class);
    // The time is taken when the record is created, not when the space was measured.
    PrimitiveAssociationSemantics.set(_this, "when", Long.valueOf(System.currentTimeMillis()));
    return _this;
  }

  public static Entity constructor(final long freeSpace) {
    return ((FreeDiskSpaceMeterageImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(freeSpace, __ENTITY_TYPE__);
  }

}
