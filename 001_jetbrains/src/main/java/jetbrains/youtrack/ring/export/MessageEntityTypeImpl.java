/*
 * Defines the persistent enum of message entity types, with the constants USER, GROUP and PROJECT.
 * MessageContext compares against these to choose a link target. run registers this class instance
 * and the enum container under "MessageEntityType" with DnqUtils. The display name of a constant
 * entity is its stored enum constant name.
 */
package jetbrains.youtrack.ring.export;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.EnumConst;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class MessageEntityTypeImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "MessageEntityType";
  public final static EnumConst.Container __CONTAINER__ = new EnumConst.Container() {
    public final EnumConst[] getAll() {
      // The container lists all three constants, and this list is the full set the enum offers.
      return new EnumConst[]{USER, GROUP, PROJECT};
    }

    public final EnumConst.Container[] getReferencedEnums() {
      return new EnumConst.Container[]{};
    }

    public void initStaticVariables() {
    }

  };
  /**
   * update calls updateConstructor, which is empty, so these constants store no properties beyond
   * what EnumConst keeps itself.
   */
  public final static EnumConst USER = new EnumConst("USER", "MessageEntityType", __CONTAINER__) {
    public final void update(Entity entity) {
      MessageEntityTypeImpl.updateConstructor(entity);
    }

  };
  public final static EnumConst GROUP = new EnumConst("GROUP", "MessageEntityType", __CONTAINER__) {
    public final void update(Entity entity) {
      MessageEntityTypeImpl.updateConstructor(entity);
    }

  };
  public final static EnumConst PROJECT = new EnumConst("PROJECT", "MessageEntityType", __CONTAINER__) {
    public final void update(Entity entity) {
      MessageEntityTypeImpl.updateConstructor(entity);
    }

  };
  private static final String __CLASS_SIMPLE_NAME__ = "MessageEntityType";


  public MessageEntityTypeImpl() {
    super();
  }


  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
    DnqUtils.setPersistentEnumContainer(__ENTITY_TYPE__, __CONTAINER__);
  }

  @Override
  public String getDisplayName(Entity entity) {
    super.getDisplayName(entity);
    // The result of the super call is discarded; the stored __ENUM_CONST_NAME__ value, such as
    // "USER", is what gets returned.
    return (String) PrimitiveAssociationSemantics.get(entity, "__ENUM_CONST_NAME__", String.class, null);
  }

  private static void updateConstructor(final Entity user) {
  }

}
