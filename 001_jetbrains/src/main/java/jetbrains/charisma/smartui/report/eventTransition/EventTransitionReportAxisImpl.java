/*
 * Persistent-class implementation for "EventTransitionReportAxis" entities that adds only
 * registration and a factory to the base axis; AbstractTransitionReportImpl creates one of these
 * as every report's x-axis.
 */
package jetbrains.charisma.smartui.report.eventTransition;

import jetbrains.charisma.smartui.report.AbstractReportAxisImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class EventTransitionReportAxisImpl extends AbstractReportAxisImpl {
  private static String __ENTITY_TYPE__ = "EventTransitionReportAxis";

  @Override
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }


  @Override
  protected Entity _constructor(String _entityType_) {
    Entity _this_ = super._constructor(_entityType_);
    return _this_;
  }

  /**
   * Relies on run() having registered this instance under the entity type.
   */
  public static Entity constructor() {
    return ((EventTransitionReportAxisImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }
}
