/*
 * Persistent-class logic for the AbstractTimeRange type, the base of every range kind. getRange
 * and asBean here only reject a null range and then throw, so each concrete kind, such as
 * FixedTimeRangeImpl, must override both. PeriodWithoutFuture calls getRange through the instance
 * looked up for the range.
 */
package jetbrains.charisma.smartui.report;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import jetbrains.charisma.smartui.parser.date.DatePeriod;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * The time range of a report; each kind of range says which period it covers at a given time.
 */
public class AbstractTimeRangeImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "AbstractTimeRange";

  public AbstractTimeRangeImpl() {
  }

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  protected Entity _constructor(String _entityType_) {
    Entity e = super._constructor(_entityType_);
    return e;
  }

  /**
   * The period the range covers when the report is calculated at the given time.
   */
  public DatePeriod getRange(Long now, Entity range) {
    // The null check comes first, so a null range fails with NullPointerException rather than
    // UnsupportedOperationException.
    if (EntityOperations.equals(range, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  public AbstractTimeRangeBean asBean(Entity range) {
    if (EntityOperations.equals(range, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }
}
