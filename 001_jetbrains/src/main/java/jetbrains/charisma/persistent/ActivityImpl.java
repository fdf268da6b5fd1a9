/*
 * Creates Activity entities in the persistence layer. run registers this instance under the
 * Activity type, and the static constructor looks that instance up again and delegates to
 * _constructor. _constructor links the new entity to its owning issue, its responsible entity and
 * its type, then sets its initial state and timestamps.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class ActivityImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "Activity";

  public void run() {
    // This must happen before constructor is called, because constructor fetches the instance by
    // this same type name.
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(Entity owner, Entity responsible, Entity type, Long expiration, String _entityType_) {
    Entity constructed = super._constructor(_entityType_);

    AggregationAssociationSemantics.setManyToOne(owner, "activities", "issue", constructed);

    UndirectedAssociationSemantics.setManyToOne(responsible, "activities", "responsible", constructed);

    DirectedAssociationSemantics.setToOne(constructed, "type", type);

    // Every new activity starts in the NORMAL state, taken from the ActivityStateImpl enum.
    DirectedAssociationSemantics.setToOne(constructed, "state", ActivityStateImpl.NORMAL.get());


    // created is the wall-clock time in milliseconds at construction. expiration is stored exactly
    // as the caller passed it.
    PrimitiveAssociationSemantics.set(constructed, "created", System.currentTimeMillis());

    PrimitiveAssociationSemantics.set(constructed, "expiration", expiration);


    return constructed;
  }

  public static Entity constructor(final Entity owner, final Entity responsible, final Entity type, final Long expiration) {
    final ActivityImpl instance = (ActivityImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__);
    return instance._constructor(owner, responsible, type, expiration, __ENTITY_TYPE__);
  }

}
