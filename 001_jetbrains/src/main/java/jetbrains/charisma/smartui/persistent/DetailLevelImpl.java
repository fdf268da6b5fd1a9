/*
 * Persistent enum of three detail levels. Each constant is tied to the DetailLevel entity type
 * through a shared container. run registers this class and that container with DnqUtils under the
 * type, so entities can be mapped back to them. Display names come from the stored constant name
 * and titles from the localizer, and getSorted returns the levels in a fixed order.
 */
package jetbrains.charisma.smartui.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.EnumConst;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * How much of each issue an issue list shows: the summary line, the properties line too, or the
 * description as well.
 */
public class DetailLevelImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "DetailLevel";
  /**
   * The container lists all three constants; it has no static setup and refers to no other enum.
   */
  public static final EnumConst.Container __CONTAINER__ = new EnumConst.Container() {
    public final EnumConst[] getAll() {
      return new EnumConst[]{SUMMARY, PROPERTIES, DESCRIPTION};
    }

    public void initStaticVariables() {
    }

    public final EnumConst.Container[] getReferencedEnums() {
      return new EnumConst.Container[]{};
    }
  };
  public static final EnumConst SUMMARY = new EnumConst("SUMMARY", "DetailLevel", __CONTAINER__) {
    // updateConstructor has an empty body, so update adds nothing to the entity for any constant.
    public final void update(final Entity e) {
      DetailLevelImpl.updateConstructor(e);
    }
  };
  public static final EnumConst PROPERTIES = new EnumConst("PROPERTIES", "DetailLevel", __CONTAINER__) {
    public final void update(final Entity e) {
      DetailLevelImpl.updateConstructor(e);
    }
  };
  public static final EnumConst DESCRIPTION = new EnumConst("DESCRIPTION", "DetailLevel", __CONTAINER__) {
    public final void update(final Entity e) {
      DetailLevelImpl.updateConstructor(e);
    }
  };

  /**
   * Must run before lookups by the DetailLevel type through DnqUtils can find this class or its
   * constants.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
    DnqUtils.setPersistentEnumContainer(__ENTITY_TYPE__, __CONTAINER__);
  }

  @Override
  public String getDisplayName(final Entity e) {
    // The superclass result is dropped; the name returned is the stored constant name, such as
    // "SUMMARY".
    super.getDisplayName(e);
    return (String) PrimitiveAssociationSemantics.get(e, "__ENUM_CONST_NAME__", String.class, null);
  }

  /**
   * The localized name of the level shown in the view menus.
   */
  public String getTitle(Entity e) {
    // The message key is "DetailLevel." plus the constant name, for example
    // "DetailLevel.PROPERTIES".
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("DetailLevel." + getDisplayName(e));
  }

  /**
   * From the least to the most detail.
   */
  public static Iterable<Entity> getSorted() {
    // A new list is built on each call, and each constant's get() supplies its entity.
    return ListSequence.fromListAndArray(new java.util.ArrayList<Entity>(), SUMMARY.get(), PROPERTIES.get(), DESCRIPTION.get());
  }

  private static void updateConstructor(final Entity e) {
  }
}
