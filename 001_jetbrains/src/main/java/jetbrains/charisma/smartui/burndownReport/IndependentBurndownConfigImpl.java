/*
 * Implements the IndependentBurndownConfig persistent class by reading the entity's to-one links
 * and delegating to the implementations registered for those linked types. run() registers this
 * instance under the type name, and every later lookup, including constructor(), depends on that
 * registration. Issues come from the linked "report" entity, and date ranges and their bean form
 * come from the linked "range" entity. The estimation field is read straight from the
 * "estimationPrototype" link.
 */
package jetbrains.charisma.smartui.burndownReport;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import jetbrains.charisma.smartui.parser.date.DatePeriod;
import jetbrains.charisma.smartui.report.AbstractTimeRangeBean;
import jetbrains.charisma.smartui.report.AbstractTimeRangeImpl;
import jetbrains.charisma.smartui.report.ReportImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IndependentBurndownConfigImpl extends BurndownConfigImpl {
  private static String __ENTITY_TYPE__ = "IndependentBurndownConfig";

  public void run() {
    // Registers this object as the implementation for the type name, which constructor() and other
    // lookups rely on.
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String _entityType_) {
    Entity self = super._constructor(_entityType_);

    return self;
  }

  public Entity getEstimationPrototype(Entity self) {
    return AssociationSemantics.getToOne(self, "estimationPrototype");
  }

  public Iterable<Entity> getIssues(Entity self) {
    // Both leading arguments to the report are passed as null, so the issue set is whatever the
    // report yields for them.
    return ((ReportImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(self, "report"), "Report")).getIssues(null, null, AssociationSemantics.getToOne(self, "report"));
  }

  public DatePeriod getRange(Long referenceTimestamp, Entity self) {
    // The period is resolved relative to referenceTimestamp by the linked range's own
    // implementation.
    return ((AbstractTimeRangeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(self, "range"), "AbstractTimeRange")).getRange(referenceTimestamp, AssociationSemantics.getToOne(self, "range"));
  }

  public AbstractTimeRangeBean getRangeBean(Entity self) {
    return ((AbstractTimeRangeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(self, "range"), "AbstractTimeRange")).asBean(AssociationSemantics.getToOne(self, "range"));
  }

  /**
   * Creates a new entity through the instance registered by run(), so run must have been called
   * first.
   */
  public static Entity constructor() {
    return ((IndependentBurndownConfigImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }
}
