/*
 * Defines a persistent enumeration with four constants whose names and order come from the
 * container's getAll. run registers both the class instance and the container under the entity
 * type name, so the store can resolve the class and its constants. Every constant's update
 * delegates to updateConstructor, which is empty.
 */
package jetbrains.charisma.smartui.matrixReport;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.EnumConst;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IssueReportSortOrderImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "IssueReportSortOrder";
  /**
   * No other enumerations are referenced, and initStaticVariables does nothing.
   */
  public static final EnumConst.Container __CONTAINER__ = new EnumConst.Container() {
    public final EnumConst[] getAll() {
      return new EnumConst[]{COUNT_INDEX_ASC, COUNT_INDEX_DESC, DISPLAY_NAME_ASC, DISPLAY_NAME_DESC};
    }

    public void initStaticVariables() {
    }

    public final EnumConst.Container[] getReferencedEnums() {
      return new EnumConst.Container[]{};
    }
  };
  /**
   * Each constant passes its own name, the entity type and the shared container; the four differ
   * only in name.
   */
  public static final EnumConst COUNT_INDEX_ASC = new EnumConst("COUNT_INDEX_ASC", "IssueReportSortOrder", __CONTAINER__) {
    public final void update(final Entity e) {
      IssueReportSortOrderImpl.updateConstructor(e);
    }
  };
  public static final EnumConst COUNT_INDEX_DESC = new EnumConst("COUNT_INDEX_DESC", "IssueReportSortOrder", __CONTAINER__) {
    public final void update(final Entity e) {
      IssueReportSortOrderImpl.updateConstructor(e);
    }
  };
  public static final EnumConst DISPLAY_NAME_ASC = new EnumConst("DISPLAY_NAME_ASC", "IssueReportSortOrder", __CONTAINER__) {
    public final void update(final Entity e) {
      IssueReportSortOrderImpl.updateConstructor(e);
    }
  };
  public static final EnumConst DISPLAY_NAME_DESC = new EnumConst("DISPLAY_NAME_DESC", "IssueReportSortOrder", __CONTAINER__) {
    public final void update(final Entity e) {
      IssueReportSortOrderImpl.updateConstructor(e);
    }
  };
  private static final String CLASS_SIMPLE_NAME = "IssueReportSortOrder";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
    // Registers the container as well, which plain persistent classes such as IssueReportImpl do
    // not.
    DnqUtils.setPersistentEnumContainer(__ENTITY_TYPE__, __CONTAINER__);
  }

  @Override
  public String getDisplayName(final Entity e) {
    // The base result is not used; the returned name is the stored constant name, for example
    // DISPLAY_NAME_ASC.
    super.getDisplayName(e);
    return (String) PrimitiveAssociationSemantics.get(e, "__ENUM_CONST_NAME__", String.class, null);
  }

  /**
   * Empty, so update on any constant leaves the entity unchanged.
   */
  private static void updateConstructor(final Entity e) {
  }
}
