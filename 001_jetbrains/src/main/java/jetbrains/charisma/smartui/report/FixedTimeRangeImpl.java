/*
 * Persistent-class logic for FixedTimeRange, a range between two stored times. The static
 * constructor creates the entity through the instance registered in run, getRange turns it into a
 * RangeDatePeriod, and asBean turns it into a FixedTimeRangeBean whose getNew writes the same from
 * and to back.
 */
package jetbrains.charisma.smartui.report;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import jetbrains.charisma.smartui.parser.date.DatePeriod;
import jetbrains.charisma.smartui.parser.date.RangeDatePeriod;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * A range between two fixed times; either may be null for an open side, so both are read as
 * optional values are (an unset one reads as null, not as 0).
 */
public class FixedTimeRangeImpl extends AbstractTimeRangeImpl {
  private static String __ENTITY_TYPE__ = "FixedTimeRange";

  public FixedTimeRangeImpl() {
  }

  @Override
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(Long from, Long to, String _entityType_) {
    Entity e = super._constructor(_entityType_);
    PrimitiveAssociationSemantics.set(e, "from", from, Long.class);
    PrimitiveAssociationSemantics.set(e, "to", to, Long.class);
    return e;
  }

  @Override
  public DatePeriod getRange(Long now, Entity range) {
    // The now argument plays no part here: a fixed range covers the same period whenever the
    // report is calculated.
    return new RangeDatePeriod((Long) PrimitiveAssociationSemantics.get(range, "from", null), (Long) PrimitiveAssociationSemantics.get(range, "to", null));
  }

  @Override
  public AbstractTimeRangeBean asBean(Entity range) {
    return new FixedTimeRangeBean((Long) PrimitiveAssociationSemantics.get(range, "from", null), (Long) PrimitiveAssociationSemantics.get(range, "to", null));
  }

  public static Entity constructor(Long from, Long to) {
    // Creates the entity through the instance registered for FixedTimeRange; from and to are set
    // right after the base constructor runs.
    return ((FixedTimeRangeImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(from, to, __ENTITY_TYPE__);
  }
}
