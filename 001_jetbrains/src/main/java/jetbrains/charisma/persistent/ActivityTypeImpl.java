/*
 * Declares the ActivityType persistent enum, which has a single constant,
 * ASSIGN_ISSUE_TO_DEVELOPER. run registers the class instance and its enum container under the
 * ActivityType type. The constant's update method stores its label in the description property of
 * its backing entity.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.EnumConst;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class ActivityTypeImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "ActivityType";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
    DnqUtils.setPersistentEnumContainer(__ENTITY_TYPE__, __CONTAINER__);
  }

  public static final EnumConst.Container __CONTAINER__ = new EnumConst.Container() {
    public final EnumConst[] getAll() {
      return new EnumConst[]{ASSIGN_ISSUE_TO_DEVELOPER};
    }

    public void initStaticVariables() {
    }

    public final EnumConst.Container[] getReferencedEnums() {
      return new EnumConst.Container[]{};
    }
  };

  public static final EnumConst ASSIGN_ISSUE_TO_DEVELOPER = new EnumConst("ASSIGN_ISSUE_TO_DEVELOPER", __ENTITY_TYPE__, __CONTAINER__) {
    public final void update(Entity enumEntity) {
      updateConstructor("Assign issue to developer", enumEntity);
    }
  };
  private static final String __CLASS_SIMPLE_NAME__ = "ActivityType";

  @Override
  public String getDisplayName(final Entity enumEntity) {
    super.getDisplayName(enumEntity);
    // The display name comes from __ENUM_CONST_NAME__, not from the description written by
    // updateConstructor.
    return (String) PrimitiveAssociationSemantics.get(enumEntity, "__ENUM_CONST_NAME__", String.class, null);
  }

  /**
   * Unlike ActivityStateImpl, the label is written to description rather than to name.
   */
  private static void updateConstructor(String description, final Entity enumEntity) {

    PrimitiveAssociationSemantics.set(enumEntity, "description", description, String.class);

  }

}
