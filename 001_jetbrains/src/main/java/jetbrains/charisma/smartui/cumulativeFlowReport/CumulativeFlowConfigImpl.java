/*
 * Persistent-class implementation behind "CumulativeFlowConfig" entities. Its methods receive the
 * entity as an explicit _this argument rather than using instance state. Most accessors only
 * reject a null entity and then throw UnsupportedOperationException("Abstract method called."), so
 * a concrete config type has to supply them. getRangeBean, getDistinctSeries and getIssues have
 * default bodies instead. run registers this object under the entity type so that the static
 * constructor() can retrieve it and create entities.
 */
package jetbrains.charisma.smartui.cumulativeFlowReport;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.List;

import jetbrains.charisma.smartui.colorPicker.pallete.IndexedPallete;
import jetbrains.charisma.smartui.parser.date.DatePeriod;
import jetbrains.charisma.smartui.report.AbstractTimeRangeBean;
import jetbrains.charisma.smartui.report.ReportImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class CumulativeFlowConfigImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "CumulativeFlowConfig";


  public void run() {
    // This registration has to come before constructor() is used, because constructor() fetches
    // the instance from DnqUtils by the same __ENTITY_TYPE__ key and casts it.
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);

  }

  @Override
  protected Entity _constructor(String entityType) {
    Entity _this__ = super._constructor(entityType);

    return _this__;
  }

  /**
   * A null or removed entity gets a NullPointerException with a support hint, and any other entity
   * reaches the UnsupportedOperationException. Each throwing method below follows the same two
   * steps.
   */
  public DatePeriod getRange(Long present, Entity _this) {
    if (EntityOperations.equals(_this, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  public AbstractTimeRangeBean getRangeBean(Entity _this) {
    // The default gives no range bean at all, so callers of the base behaviour receive null.
    return null;
  }

  public Iterable<Entity> getDistinctSeries(Entity _this) {
    // The default series set is an empty "FieldWithColor" query rather than null, so iterating it
    // yields nothing.
    return QueryOperations.empty("FieldWithColor");
  }

  public Iterable<Entity> getIssues(Entity _this) {
    // Issues come from the report reached through the "report" to-one link: that entity is passed
    // both to the persistent-class lookup and as the last argument of ReportImpl.getIssues, with
    // the first two arguments null.
    return ((ReportImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(_this, "report"), "Report")).getIssues(null, null, AssociationSemantics.getToOne(_this, "report"));
  }

  public Entity getCustomFieldPrototype(Entity _this) {
    if (EntityOperations.equals(_this, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  public List<String> getColumnsPresentation(Entity _this) {
    if (EntityOperations.equals(_this, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  public List<IndexedPallete> getColumnColors(Entity _this) {
    if (EntityOperations.equals(_this, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  public String getXLabel(Entity _this) {
    if (EntityOperations.equals(_this, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  public Entity getOwner(Entity _this) {
    if (EntityOperations.equals(_this, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  /**
   * Static factory. It looks up the registered instance with a null entity and returns what
   * _constructor creates, which is the entity built by the superclass.
   */
  public static Entity constructor() {
    CumulativeFlowConfigImpl instance = (CumulativeFlowConfigImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__);
    return instance._constructor(__ENTITY_TYPE__);
  }
}
