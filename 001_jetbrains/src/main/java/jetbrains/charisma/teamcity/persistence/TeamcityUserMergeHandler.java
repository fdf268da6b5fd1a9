/*
 * When one user is merged into another, every TeamCity reference to from is moved to into. This
 * covers the maintainer link of build configuration mappings and the user link of TeamCity
 * changes.
 */
package jetbrains.charisma.teamcity.persistence;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;

import jetbrains.charisma.plugins.UserMergeHandler;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class TeamcityUserMergeHandler implements UserMergeHandler {

  @Override
  public void handle(Entity from, final Entity into) {
    // Only mappings currently maintained by from are visited; if there are none, nothing is
    // written.
    Sequence.fromIterable(QueryOperations.query(null, "TeamcityBuildConfMapping", new LinkEqual("maintainer", from))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        DirectedAssociationSemantics.setToOne(it, "maintainer", into);
      }
    });
    // This query runs independently of the first, moving the author link of every change made by
    // from.
    Sequence.fromIterable(QueryOperations.query(null, "TeamcityChange", new LinkEqual("user", from))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        DirectedAssociationSemantics.setToOne(it, "user", into);
      }
    });
  }

}
