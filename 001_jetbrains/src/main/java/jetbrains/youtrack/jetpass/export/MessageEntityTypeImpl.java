/*
 * Defines the persistent enum MessageEntityType with two constants, USER and GROUP. MessageContext
 * compares against these to choose which page to link to. run() registers this instance and the
 * constant container under the entity type name. getDisplayName returns the stored constant name.
 * The update hooks of the constants set no extra properties.
 */
package jetbrains.youtrack.jetpass.export;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.EnumConst;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class MessageEntityTypeImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "MessageEntityType";

  /**
   * getAll lists USER then GROUP, and the enum refers to no other enums.
   */
  public static final EnumConst.Container __CONTAINER__ = new EnumConst.Container() {
    public final EnumConst[] getAll() {
      return new EnumConst[]{USER, GROUP};
    }

    public final EnumConst.Container[] getReferencedEnums() {
      return new EnumConst.Container[]{};
    }

    public void initStaticVariables() {
    }
  };

  public static final EnumConst USER = new EnumConst("USER", "MessageEntityType", __CONTAINER__) {
    public final void update(final Entity entity) {
      updateConstructor(entity);
    }
  };

  public static final EnumConst GROUP = new EnumConst("GROUP", "MessageEntityType", __CONTAINER__) {
    public final void update(final Entity entity) {
      updateConstructor(entity);
    }
  };

  /**
   * Registers the class instance and the enum container under "MessageEntityType", so DnqUtils
   * lookups by that name resolve to them.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(MessageEntityTypeImpl.__ENTITY_TYPE__, this);
    DnqUtils.setPersistentEnumContainer(MessageEntityTypeImpl.__ENTITY_TYPE__, __CONTAINER__);
  }

  private static final String __CLASS_SIMPLE_NAME__esgww2_ = "MessageEntityType";

  public String getDisplayName(final Entity entity) {
    super.getDisplayName(entity);
    return PrimitiveAssociationSemantics.get(entity, "__ENUM_CONST_NAME__", String.class, null);
  }

  private static void updateConstructor(final Entity entity) {
  }
}
