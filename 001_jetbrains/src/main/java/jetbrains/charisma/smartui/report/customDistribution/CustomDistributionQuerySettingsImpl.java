/*
 * Registers the query-settings entity type and builds one from an imported bean. Import stores the
 * search text, creates a fresh axis entity holding the chosen date field, and links the given
 * series. The bean's field name is resolved by default-locale presentation alias, so only UPDATED,
 * CREATED or RESOLVED can be selected.
 */
package jetbrains.charisma.smartui.report.customDistribution;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.charisma.smartui.report.AbstractReportAxisImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class CustomDistributionQuerySettingsImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__;

  static {
    __ENTITY_TYPE__ = "CustomDistributionQuerySettings";
  }

  public CustomDistributionQuerySettingsImpl() {
  }

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  protected Entity _constructor(String _entityType_) {
    Entity _thiz_ = super._constructor(_entityType_);
    return _thiz_;
  }

  public static Entity constructor() {
    return ((CustomDistributionQuerySettingsImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  public static Entity fromJaxb(QuerySettingsBean querySettings, Entity seriesSettings) {
    Entity result = constructor();
    PrimitiveAssociationSemantics.set(result, "query", querySettings.getQuery(), String.class);

    // A new axis entity is created for every settings object; field text that matches no alias
    // passes null to setField.
    Entity field = CustomDistributionAxisImpl.constructor();
    ((AbstractReportAxisImpl) DnqUtils.getPersistentClassInstance(field, "AbstractReportAxis")).setField(CustomDistributionAxisImpl.findFieldByDefaultLocaleAlias(querySettings.getField()), field);
    // The axis is attached as a one-to-one aggregation, with settings as the reverse link from the
    // axis back to this entity.
    AggregationAssociationSemantics.setOneToOne(result, "field", "settings", field);

    // getGroupData later locates this child by comparing this series link with each series it
    // iterates.
    DirectedAssociationSemantics.setToOne(result, "series", seriesSettings);
    return result;
  }


}
