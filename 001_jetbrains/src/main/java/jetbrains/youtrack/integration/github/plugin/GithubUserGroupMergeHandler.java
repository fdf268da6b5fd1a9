/*
 * Re-points GithubRepo committers links when user groups are merged.
 */
package jetbrains.youtrack.integration.github.plugin;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;

import jetbrains.charisma.persistence.security.UserGroupMergeHandler;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class GithubUserGroupMergeHandler implements UserGroupMergeHandler {
  public GithubUserGroupMergeHandler() {
  }
  /**
   * Every GithubRepo whose committers group is from is switched to to, so no repo is left pointing
   * at the merged-away group. Hooks are not updated here.
   */
  public void handleMerge(final Entity from, final Entity to) {
    Sequence.fromIterable(QueryOperations.query(null, "GithubRepo", new LinkEqual("committers", from))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        DirectedAssociationSemantics.setToOne(it, "committers", to);
      }
    });
  }
}
