/*
 * Runs during a user merge: every workflow whose updatedBy link points to the merged-away user is
 * repointed to the surviving user.
 */
package jetbrains.youtrack.workflow.persistent;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;

import jetbrains.charisma.plugins.UserMergeHandler;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class WorkflowUserMergeHandler implements UserMergeHandler {
  public WorkflowUserMergeHandler() {
  }

  @Override
  public void handle(Entity user_from, final Entity user_into) {
    // Selects workflows by link equality on updatedBy; their other links and their rules are left
    // unchanged, and no workflow is touched when none match.
    Sequence.fromIterable(QueryOperations.query(null, "Workflow", new LinkEqual("updatedBy", user_from))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        DirectedAssociationSemantics.setToOne(it, "updatedBy", user_into);
      }
    });
  }
}
