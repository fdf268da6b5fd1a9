/*
 * Defines the persistent enumeration of date grouping options, DAY, WEEK, MONTH and YEAR, as
 * EnumConst values of entity type "DateGroupingOption" that share a single container. run
 * registers this class instance and that container with DnqUtils under the entity type name.
 * getDisplayName answers with the constant name stored on the entity rather than any localized
 * text.
 */
package jetbrains.charisma.smartui.matrixReport;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.EnumConst;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class DateGroupingOptionImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "DateGroupingOption";
  public static final EnumConst.Container __CONTAINER__ = new EnumContainer();

  /**
   * Each constant's update delegates to updateConstructor, which is empty, so updating an entity
   * writes no extra properties for any of the four options.
   */
  public static final EnumConst DAY = new EnumConst("DAY", __ENTITY_TYPE__, __CONTAINER__) {
    public void update(Entity __entity__) {
      updateConstructor(__entity__);
    }
  };

  public static final EnumConst WEEK = new EnumConst("WEEK", __ENTITY_TYPE__, __CONTAINER__) {
    public void update(Entity __entity__) {
      updateConstructor(__entity__);
    }
  };

  public static final EnumConst MONTH = new EnumConst("MONTH", __ENTITY_TYPE__, __CONTAINER__) {
    public void update(Entity __entity__) {
      updateConstructor(__entity__);
    }
  };

  public static final EnumConst YEAR = new EnumConst("YEAR", __ENTITY_TYPE__, __CONTAINER__) {
    public void update(Entity __entity__) {
      updateConstructor(__entity__);
    }
  };

  public DateGroupingOptionImpl() {
    super();
  }

  @SuppressWarnings({"UnusedDeclaration"})
  private static final String __CLASS_SIMPLE_NAME__ = "DateGroupingOption";

  public void run() {
    // Both registrations use the same type name, pairing the persistent class instance with the
    // container that lists its constants.
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
    DnqUtils.setPersistentEnumContainer(__ENTITY_TYPE__, __CONTAINER__);
  }

  @Override
  public String getDisplayName(Entity it) {
    // The superclass result is discarded; the name comes only from the __ENUM_CONST_NAME__
    // property, and is null when that property is unset.
    super.getDisplayName(it);
    return (String) PrimitiveAssociationSemantics.get(it, "__ENUM_CONST_NAME__", String.class, null);
  }

  private static void updateConstructor(Entity __entity__) {
  }

  /**
   * getAll returns the four constants in declaration order, this enumeration references no other
   * enumerations, and there are no static variables to initialize.
   */
  private static class EnumContainer implements EnumConst.Container {
    public EnumConst[] getAll() {
      return new EnumConst[]{DAY, WEEK, MONTH, YEAR};
    }

    public EnumConst.Container[] getReferencedEnums() {
      return new EnumConst.Container[]{};
    }

    public void initStaticVariables() {
    }
  }
}
