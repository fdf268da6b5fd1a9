/*
 * Defines the persistent enum "ReportError" with four constants: INCORRECT_QUERY, INTERNAL,
 * TOO_LONG and CALCULATION_ERROR. All four are bound to one shared container that lists them.
 * run() registers this instance and the container under the entity type, so the persistence
 * runtime can look both up by name.
 */
package jetbrains.charisma.smartui.report;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.EnumConst;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class ReportErrorImpl extends BasePersistentClassImpl {

  private static String __ENTITY_TYPE__ = "ReportError";

  public static final EnumConst.Container __CONTAINER__ =
          new EnumConst.Container() {
            // The array is built on each call, so it sees the constants even though the container
            // is initialized before them.
            public final EnumConst[] getAll() {
              return new EnumConst[]{INCORRECT_QUERY, INTERNAL, TOO_LONG, CALCULATION_ERROR};
            }

            public final EnumConst.Container[] getReferencedEnums() {
              return new EnumConst.Container[]{};
            }

            public void initStaticVariables() {
            }
          };


  public static final EnumConst INCORRECT_QUERY = new EnumConst("INCORRECT_QUERY", ReportErrorImpl.CLASS_SIMPLE_NAME, __CONTAINER__) {
    public final void update(Entity entity) {
      updateConstructor(entity);
    }
  };

  public static final EnumConst INTERNAL = new EnumConst("INTERNAL", ReportErrorImpl.CLASS_SIMPLE_NAME, __CONTAINER__) {
    public final void update(Entity entity) {
      updateConstructor(entity);
    }
  };

  public static final EnumConst TOO_LONG = new EnumConst("TOO_LONG", ReportErrorImpl.CLASS_SIMPLE_NAME, __CONTAINER__) {
    public final void update(Entity entity) {
      updateConstructor(entity);
    }
  };

  public static final EnumConst CALCULATION_ERROR = new EnumConst("CALCULATION_ERROR", ReportErrorImpl.CLASS_SIMPLE_NAME, __CONTAINER__) {
    public final void update(Entity entity) {
      updateConstructor(entity);
    }
  };

  public void run() {
    // Both registrations use the same key, "ReportError".
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
    DnqUtils.setPersistentEnumContainer(__ENTITY_TYPE__, __CONTAINER__);
  }

  @Override
  public String getDisplayName(Entity entity) {
    super.getDisplayName(entity);
    // The display name is the raw constant name stored on the entity, for example "TOO_LONG"; the
    // value from the super call is not used.
    return PrimitiveAssociationSemantics.get(entity, "__ENUM_CONST_NAME__", String.class, null);
  }

  // ---- Utility methods are below ---- //

  private static void updateConstructor(Entity entity) {
  }

  /**
   * A compile-time constant, so the constants declared above can read it although it is declared
   * last.
   */
  private static final String CLASS_SIMPLE_NAME = "ReportError";
}
