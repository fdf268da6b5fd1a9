/*
 * Holds the behaviour of "EventTransitionReport" entities. run registers this instance with
 * DnqUtils under that type name, and the static constructor looks it up again to create a new
 * entity. The class supplies the report's source and target state links, and it widens the
 * recalculation check so that changes to either link count.
 */
package jetbrains.charisma.smartui.report.eventTransition;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class EventTransitionReportImpl extends AbstractTransitionReportImpl {
  private static String __ENTITY_TYPE__ = "EventTransitionReport";
  /**
   * constructor() fetches and casts the instance stored here, so run has to be called before any
   * report is constructed.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String entityType) {
    Entity __result__ = super._constructor(entityType);
    return __result__;
  }

  protected Iterable<Entity> getSourceStates(final Entity eventTransitionReport) {
    return AssociationSemantics.getToMany(eventTransitionReport, "sourceStates");
  }

  protected Iterable<Entity> getTargetStates(Entity eventTransitionReport) {
    return AssociationSemantics.getToMany(eventTransitionReport, "targetStates");
  }

  /**
   * A report needs recalculating if the base rule says so, or if either state link has pending
   * changes. The casts assume the entity is a TransientEntity.
   */
  protected boolean requiresRecalculation(Entity eventTransitionReport) {
    return super.requiresRecalculation(eventTransitionReport) || EntityOperations.hasChanges((TransientEntity)eventTransitionReport, "sourceStates") || EntityOperations.hasChanges((TransientEntity)eventTransitionReport, "targetStates");
  }

  public static Entity constructor() {
    return ((EventTransitionReportImpl)DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }
}
