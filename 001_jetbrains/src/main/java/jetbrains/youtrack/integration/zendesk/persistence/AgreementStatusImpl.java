/*
 * Persistent enumeration of agreement statuses with four constants: pending, accepted, declined
 * and inactive. Each constant's update writes its lower-case name into the entity's name property
 * through updateConstructor. run registers both the class instance and the constant container
 * under the AgreementStatus type.
 */
package jetbrains.youtrack.integration.zendesk.persistence;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.EnumConst;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class AgreementStatusImpl extends BasePersistentClassImpl {

  private static String __ENTITY_TYPE__ = "AgreementStatus";

  /**
   * Lists the four constants in declaration order. It references no other enums and has no static
   * variables to initialise.
   */
  public static final EnumConst.Container __CONTAINER__ = new EnumConst.Container() {
    public final EnumConst[] getAll() {
      return new EnumConst[]{AgreementStatusImpl.PENDING, AgreementStatusImpl.ACCEPTED, AgreementStatusImpl.DECLINED, AgreementStatusImpl.INACTIVE};
    }

    public final EnumConst.Container[] getReferencedEnums() {
      return new EnumConst.Container[]{};
    }

    public void initStaticVariables() {
    }
  };

  public static final EnumConst PENDING = new EnumConst("PENDING", "AgreementStatus", __CONTAINER__) {
    // Stores 'pending' in the name property of the given entity. The other three constants do the
    // same with their own lower-case name.
    public final void update(Entity it) {
      updateConstructor("pending", it);
    }
  };
  public static final EnumConst ACCEPTED = new EnumConst("ACCEPTED", "AgreementStatus", __CONTAINER__) {
    public final void update(Entity it) {
      updateConstructor("accepted", it);
    }
  };
  public static final EnumConst DECLINED = new EnumConst("DECLINED", "AgreementStatus", __CONTAINER__) {
    public final void update(Entity it) {
      updateConstructor("declined", it);
    }
  };
  public static final EnumConst INACTIVE = new EnumConst("INACTIVE", "AgreementStatus", __CONTAINER__) {
    public final void update(Entity it) {
      updateConstructor("inactive", it);
    }
  };

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
    // The container is registered alongside the class instance, so the runtime can look up all
    // four constants by the AgreementStatus type.
    DnqUtils.setPersistentEnumContainer(__ENTITY_TYPE__, __CONTAINER__);
  }

  public String getDisplayName(Entity _this) {
    // The base result is discarded; the display name is read from the __ENUM_CONST_NAME__
    // property, not from the lower-case name that update writes.
    super.getDisplayName(_this);
    return (String) PrimitiveAssociationSemantics.get(_this, "__ENUM_CONST_NAME__", String.class, null);
  }

  /**
   * Shared by the update methods of all four constants.
   */
  private static void updateConstructor(String name, Entity ec) {
    PrimitiveAssociationSemantics.set(ec, "name", name, String.class);
  }

  private static final String __CLASS_SIMPLE_NAME__dc8bb2_ = "AgreementStatus";
}
