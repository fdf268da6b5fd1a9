/*
 * Declares the ActivityState persistent enum with three constants: NORMAL, OVERDUE and RESOLVED.
 * run registers both the class instance and the enum container under the ActivityState type. The
 * container lists the constants, and each constant's update method writes its readable label
 * (Normal, Overdue, Resolved) into the name property of its backing entity through
 * updateConstructor.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.EnumConst;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class ActivityStateImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "ActivityState";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
    DnqUtils.setPersistentEnumContainer(__ENTITY_TYPE__, __CONTAINER__);
  }

  /**
   * getAll fixes the set and order of the constants, so a new constant has to be listed here as
   * well as declared as a field below.
   */
  public static final EnumConst.Container __CONTAINER__ = new EnumConst.Container() {
    public final EnumConst[] getAll() {
      return new EnumConst[]{NORMAL, OVERDUE, RESOLVED};
    }

    public void initStaticVariables() {
    }

    public final EnumConst.Container[] getReferencedEnums() {
      return new EnumConst.Container[]{};
    }
  };

  public static final EnumConst NORMAL = new EnumConst("NORMAL", __ENTITY_TYPE__, __CONTAINER__) {
    public final void update(Entity enumEntity) {
      updateConstructor("Normal", enumEntity);
    }
  };
  public static final EnumConst OVERDUE = new EnumConst("OVERDUE", __ENTITY_TYPE__, __CONTAINER__) {
    public final void update(Entity enumEntity) {
      updateConstructor("Overdue", enumEntity);
    }
  };
  public static final EnumConst RESOLVED = new EnumConst("RESOLVED", __ENTITY_TYPE__, __CONTAINER__) {
    public final void update(Entity enumEntity) {
      updateConstructor("Resolved", enumEntity);
    }
  };
  private static final String __CLASS_SIMPLE_NAME__ = "ActivityState";

  @Override
  public String getDisplayName(final Entity enumEntity) {
    super.getDisplayName(enumEntity);
    // The display name is read from the __ENUM_CONST_NAME__ property, not from the name property
    // that updateConstructor writes. The result of the super call is not used.
    return (String) PrimitiveAssociationSemantics.get(enumEntity, "__ENUM_CONST_NAME__", String.class, null);
  }

  private static void updateConstructor(String name, final Entity enumEntity) {

    PrimitiveAssociationSemantics.set(enumEntity, "name", name, String.class);

  }

}
