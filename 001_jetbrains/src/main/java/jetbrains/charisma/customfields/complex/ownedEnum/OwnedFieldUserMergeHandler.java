/*
 * Reassigns owned fields from one user to another when the two users are merged, so no OwnedField
 * keeps pointing at the user being merged away.
 */
package jetbrains.charisma.customfields.complex.ownedEnum;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;

import jetbrains.charisma.plugins.UserMergeHandler;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class OwnedFieldUserMergeHandler implements UserMergeHandler {
  public void handle(final Entity from, final Entity into) {
    // Finds every OwnedField whose owner link equals from, then relinks each one to into.
    for (final Entity ownedField : QueryOperations.query(null, "OwnedField", new LinkEqual("owner", from))) {
      DirectedAssociationSemantics.setToOne(ownedField, "owner", into);
    }
  }
}
