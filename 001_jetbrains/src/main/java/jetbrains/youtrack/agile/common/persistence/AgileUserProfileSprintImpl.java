/*
 * Implements the persistent class for the per-board visited-sprint records kept in a user profile.
 * The constructor stores the sprint and copies that sprint's agile link onto the record, which is
 * what lets AgileUserProfileImpl find a record by board.
 */
package jetbrains.youtrack.agile.common.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class AgileUserProfileSprintImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "AgileUserProfileSprint";

  /**
   * Registration under the entity type name lets the static constructor below fetch this instance.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(Entity sprint, String entityTypeId) {
    Entity $this = super._constructor(entityTypeId);
    DirectedAssociationSemantics.setToOne(((Entity) $this), ("sprint"), sprint);
    // The board is taken from the sprint at creation time rather than passed in separately.
    DirectedAssociationSemantics.setToOne(((Entity) $this), ("agile"), AssociationSemantics.<Entity>getToOne(sprint, ("agile")));
    return $this;
  }

  public static Entity constructor(Entity sprint) {
    return ((AgileUserProfileSprintImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(sprint, __ENTITY_TYPE__);
  }
}
