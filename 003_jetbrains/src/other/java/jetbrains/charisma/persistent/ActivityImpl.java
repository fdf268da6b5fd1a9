/*
 * Registers the Activity persistent class and builds Activity entities. constructor links an
 * activity under its issue's "activities" as an aggregation and under the responsible user's
 * "activities" as an undirected link. It then sets the type, starts the activity in the NORMAL
 * state, and stamps its creation time and expiration.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.database.BasePersistentClass;
import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class ActivityImpl extends BasePersistentClass {


  /**
   * Registering makes DnqUtils.getPersistentClassInstance(..., "Activity") resolve to this
   * instance.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance("Activity", this);
  }

  /**
   * A null _entity creates a new entity in the current transient session, and a given one is
   * filled in place. ActivityStateImpl.NORMAL is set only by ActivityStateImpl.init, so that must
   * run first or the state link gets null.
   */
  public static Entity constructor(Entity issue, Entity responsible, Entity type, Long expiration, Entity _entity) {
    Entity entity;
    if (EntityOperations.equals(_entity, null)) {
      entity = DnqUtils.getCurrentTransientSession().newEntity("Activity");
    } else {
      entity = _entity;
    }

    /* Explicit set manyToOne */
    AggregationAssociationSemantics.setManyToOne(issue, "activities", "issue", entity);
    UndirectedAssociationSemantics.setManyToOne(responsible, "activities", "responsible", entity);


    /* Explicit set toOne */
    DirectedAssociationSemantics.setToOne(entity, "type", type);

    /* Explicit set toOne */
    DirectedAssociationSemantics.setToOne(entity, "state", ActivityStateImpl.NORMAL);

    /* Explicit set property */
    PrimitiveAssociationSemantics.set(entity, "created", System.currentTimeMillis());

    /* Explicit set property */
    PrimitiveAssociationSemantics.set(entity, "expiration", expiration);

    return entity;
  }

}
