/*
 * A persistent class for ScheduledEvent entities, each linking an issue to a time and an event
 * name. run registers this instance under the entity type. The static constructor then fetches the
 * registered instance and uses it to create and fill a new entity, so it depends on run having
 * registered one.
 */
package jetbrains.youtrack.workflow.persistent;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * A workflow event stored to be fired for an issue at a given time.
 */
public class ScheduledEventImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "ScheduledEvent";

  public ScheduledEventImpl() {
    super();
  }

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(Entity issue, Long time, String event, String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    DirectedAssociationSemantics.setToOne(entity, "issue", issue);
    PrimitiveAssociationSemantics.set(entity, "time", time, Long.class);
    // The event is kept as a plain string, such as a TimeEvent name that fromString can rebuild.
    PrimitiveAssociationSemantics.set(entity, "event", event, String.class);
    return entity;
  }

  public static Entity constructor(Entity issue, Long time, String event) {
    return ((ScheduledEventImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(issue, time, event, __ENTITY_TYPE__);
  }
}
