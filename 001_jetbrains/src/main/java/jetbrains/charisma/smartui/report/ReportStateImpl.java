/*
 * Defines the persistent enumeration of report states, NEW, CALCULATING, ERROR and READY, each an
 * EnumConst bound to the "ReportState" entity type. The container lists the four constants in that
 * order and references no other enums. run registers both this class instance and the container
 * under the type name so the persistence layer can resolve them. Each constant's update hook calls
 * updateConstructor, which sets nothing, so the constants carry no properties beyond their name.
 */
package jetbrains.charisma.smartui.report;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.EnumConst;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class ReportStateImpl extends BasePersistentClassImpl  {
  private static String __ENTITY_TYPE__ = "ReportState";
  /**
   * Declared before the constants because each constant's constructor receives this container, and
   * static fields initialise in source order, so it must already be assigned.
   */
  public static final EnumConst.Container __CONTAINER__ = new EnumConst.Container() {
    public final EnumConst[] getAll() {
      return new EnumConst[]{ReportStateImpl.NEW, ReportStateImpl.CALCULATING, ReportStateImpl.ERROR, ReportStateImpl.READY};
    }

    public final EnumConst.Container[] getReferencedEnums() {
      return new EnumConst.Container[0];
    }

    public void initStaticVariables() {
    }
  };

  public static final EnumConst NEW = new EnumConst("NEW", "ReportState", ReportStateImpl.__CONTAINER__) {
    public final void update(Entity entity) {
      ReportStateImpl.updateConstructor(entity);
    }
  };

  public static final EnumConst CALCULATING = new EnumConst("CALCULATING", "ReportState", ReportStateImpl.__CONTAINER__) {
    public final void update(Entity entity) {
      ReportStateImpl.updateConstructor(entity);
    }
  };

  public static final EnumConst ERROR = new EnumConst("ERROR", "ReportState", ReportStateImpl.__CONTAINER__) {
    public final void update(Entity entity) {
      ReportStateImpl.updateConstructor(entity);
    }
  };

  public static final EnumConst READY = new EnumConst("READY", "ReportState", ReportStateImpl.__CONTAINER__) {
    public final void update(Entity entity) {
      ReportStateImpl.updateConstructor(entity);
    }
  };

  private static final String __CLASS_SIMPLE_NAME__ = "ReportState";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
    DnqUtils.setPersistentEnumContainer(__ENTITY_TYPE__, __CONTAINER__);
  }

  @Override
  public String getDisplayName(Entity _instance) {
    super.getDisplayName(_instance);
    // The display name is the stored enum-constant name property, not the value from the
    // superclass call.
    return (String) PrimitiveAssociationSemantics.get(_instance, "__ENUM_CONST_NAME__", String.class, null);
  }

  private static void updateConstructor(Entity _instance) {
  }
}
