/*
 * Defines the persistent enum "GroupByTypes" with two constants, WORK_TYPE and WORK_AUTHOR. Each
 * constant's update stores a localization key on its entity. run() registers both the class
 * instance and the enum container under the type name. getId and getDisplayName return the stored
 * constant name, while getLocalizedName turns the stored key into a message through the
 * "localizer" bean.
 */
package jetbrains.youtrack.timetracking.persistence;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.EnumConst;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class GroupByTypesImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "GroupByTypes";

  /**
   * getAll reads the constant fields when it is called, so it returns WORK_TYPE and WORK_AUTHOR
   * even though the container is created before them. The container references no other enums.
   */
  public static final EnumConst.Container __CONTAINER__ = new EnumConst.Container() {
    @SuppressWarnings(value = "unchecked")
    public final EnumConst[] getAll() {
      return new EnumConst[]{
        WORK_TYPE,
        WORK_AUTHOR
      };
    }

    public final EnumConst.Container[] getReferencedEnums() {
      return new EnumConst.Container[]{
      };
    }

    public void initStaticVariables() {
    }
  };
  public static final EnumConst WORK_TYPE = new EnumConst("WORK_TYPE", "GroupByTypes", __CONTAINER__) {
    public final void update(Entity entity) {
      // Stores this key in localizationId; getLocalizedName later resolves it.
      updateConstructor("youtrack.reports.time.group_by.work_type", entity);
    }
  };
  public static final EnumConst WORK_AUTHOR = new EnumConst("WORK_AUTHOR", "GroupByTypes", __CONTAINER__) {
    public final void update(Entity entity) {
      updateConstructor("youtrack.reports.time.group_by.work_author", entity);
    }
  };
  private static final String CLASS_SIMPLE_NAME = "GroupByTypes";

  public GroupByTypesImpl() {
  }

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
    DnqUtils.setPersistentEnumContainer(__ENTITY_TYPE__, __CONTAINER__);
  }

  public String getLocalizedName(Entity entity) {
    // The message is looked up with an empty argument array.
    return ((Localizer) ServiceLocator.getBean("localizer")).getDefaultMsg((String) PrimitiveAssociationSemantics.get(entity, "localizationId", String.class, null), new Object[]{

    });
  }

  public String getId(Entity entity) {
    // Returns the constant name, for example "WORK_TYPE".
    return (String) PrimitiveAssociationSemantics.get(entity, "__ENUM_CONST_NAME__", String.class, null);
  }

  public String getDisplayName(Entity entity) {
    // The superclass result is discarded; the display name is the raw constant name, not the
    // localized one.
    super.getDisplayName(entity);
    return (String) PrimitiveAssociationSemantics.get(entity, "__ENUM_CONST_NAME__", String.class, null);
  }

  private static void updateConstructor(String localizationId, Entity entity) {
    PrimitiveAssociationSemantics.set(entity, "localizationId", localizationId, String.class);
  }
}
