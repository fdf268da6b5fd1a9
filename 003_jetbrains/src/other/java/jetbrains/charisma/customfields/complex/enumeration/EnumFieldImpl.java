/*
 * Persistent class for EnumField entities: it registers itself under "EnumField", presents a value
 * by its "value" string, and builds or updates EnumField entities under a parent.
 */
package jetbrains.charisma.customfields.complex.enumeration;

import com.jetbrains.teamsys.database.BasePersistentClass;
import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class EnumFieldImpl extends BasePersistentClass {

  public EnumFieldImpl() {
    super();
  }

  public void run() {
    // Registers this instance as the persistent class for "EnumField".
    DnqUtils.<EnumFieldImpl>setPersistentClassInstance("EnumField", this);
  }

  public String getPresentation(Entity dataBag) {
    return (String) PrimitiveAssociationSemantics.get(dataBag, "value", String.class, null);
  }

  /**
   * With existing null, a new EnumField entity is created in the current session; otherwise
   * existing is reused. In both cases it is attached to parent through the "children"/"parent"
   * aggregation and its ordinal and value are overwritten.
   */
  public static Entity constructor(int ordinal, String value, Entity parent, Entity existing) {
    Entity entity;
    if (EntityOperations.equals(existing, null)) {
      entity = DnqUtils.getCurrentTransientSession().newEntity("EnumField");
    } else {
      entity = existing;
    }

    AggregationAssociationSemantics.setManyToOne(parent, "children", "parent", entity);

    PrimitiveAssociationSemantics.set(entity, "ordinal", ordinal, Integer.class);
    PrimitiveAssociationSemantics.set(entity, "value", value, String.class);

    return entity;
  }

}
