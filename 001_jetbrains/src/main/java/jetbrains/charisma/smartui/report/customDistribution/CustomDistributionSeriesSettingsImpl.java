/*
 * Handles series settings entities: run registers this instance under its entity type,
 * constructor() creates an entity through that registration, and fromJaxb builds a new entity from
 * a bean.
 */
package jetbrains.charisma.smartui.report.customDistribution;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class CustomDistributionSeriesSettingsImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "CustomDistributionSeriesSettings";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    return entity;
  }

  public static Entity constructor() {
    return ((CustomDistributionSeriesSettingsImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  /**
   * Copies name, bar and color from the bean; linking to a report and ordering are left to the
   * caller.
   */
  public static Entity fromJaxb(SeriesSettingsBean settings) {
    Entity result = constructor();
    PrimitiveAssociationSemantics.set(result, "name", settings.getName(), String.class);
    PrimitiveAssociationSemantics.set(result, "bar", settings.getBar(), Integer.class);
    PrimitiveAssociationSemantics.set(result, "color", settings.getColor(), Integer.class);
    return result;
  }
}
