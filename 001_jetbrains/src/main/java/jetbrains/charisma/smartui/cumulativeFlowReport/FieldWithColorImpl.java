/*
 * Persistent class for "FieldWithColor" entities, which pair a field entity with a colorIndex. run
 * registers this object under the type name. The static constructor methods fetch the object
 * registered under that name and call its _constructor, so they rely on run having been called
 * first.
 */
package jetbrains.charisma.smartui.cumulativeFlowReport;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class FieldWithColorImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "FieldWithColor";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  protected Entity _constructor(String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    return entity;
  }

  /**
   * Creates the entity, then sets its "field" link and stores colorIndex boxed as Integer, the
   * type the report code reads back.
   */
  protected Entity _constructor(final Entity field, final int colorIndex, String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    DirectedAssociationSemantics.setToOne(entity, "field", field);
    PrimitiveAssociationSemantics.set(entity, "colorIndex", Integer.valueOf(colorIndex), Integer.class);
    return entity;
  }

  public static Entity constructor() {
    return ((FieldWithColorImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  public static Entity constructor(final Entity field, final int colorIndex) {
    return ((FieldWithColorImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(field, colorIndex, __ENTITY_TYPE__);
  }
}
