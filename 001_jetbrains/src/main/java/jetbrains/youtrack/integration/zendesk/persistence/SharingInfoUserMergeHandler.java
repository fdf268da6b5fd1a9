/*
 * Moves help desk user mappings during a user merge by repointing every UserSharingInfo that
 * referenced the source user to the target user.
 */
package jetbrains.youtrack.integration.zendesk.persistence;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;

import jetbrains.charisma.plugins.UserMergeHandler;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class SharingInfoUserMergeHandler implements UserMergeHandler {
  public void handle(Entity from, final Entity into) {
    // Sharing info of other users is not touched, and when none refer to the source user nothing
    // changes.
    Iterable<Entity> userSharingInfo = QueryOperations.query(null, "UserSharingInfo", new LinkEqual("user", from));

    Sequence.fromIterable(userSharingInfo).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        DirectedAssociationSemantics.setToOne(it, "user", into);
      }
    });
  }
}
