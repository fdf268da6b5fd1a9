/*
 * Persistent-class logic for the AbstractHistoryReport entity type, built on ReportImpl: it
 * registers itself for that type and adds one more reason to calculate a report again.
 */
package jetbrains.charisma.smartui.report;

import com.jetbrains.teamsys.dnq.database.EntityOperations;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * A report over the history of issues within its time range; a new range needs a new
 * calculation.
 */
public class AbstractHistoryReportImpl<T> extends ReportImpl<T> {
  private static String __ENTITY_TYPE__ = "AbstractHistoryReport";

  public AbstractHistoryReportImpl() {
  }

  @Override
  public void run() {
    // Registers this object as the instance DnqUtils hands out for AbstractHistoryReport entities,
    // so getPersistentClassInstance can find it for that type.
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  protected Entity _constructor(String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    return entity;
  }

  @Override
  protected boolean requiresRecalculation(Entity report) {
    // Either the base rule or an uncommitted change of the range link triggers a new calculation;
    // hasChanges reads the pending changes of a transient entity, hence the cast.
    return super.requiresRecalculation(report) || EntityOperations.hasChanges((TransientEntity) report, "range");
  }
}
