/*
 * Reflects changes to remote spaces onto the local Project entities linked to them. Both handlers
 * scan every Project and keep those whose hub id, as reported by ProjectRingSyncAdapter, equals
 * the event's target id. A removal deletes those projects, and an update copies the space's
 * archived flag onto them.
 */
package jetbrains.youtrack.ring.sync;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.jetpass.api.event.Event;
import jetbrains.jetpass.api.security.Space;
import jetbrains.jetpass.dao.remote.api.RemoteAPI;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class SpaceRingEventListener extends FilteringRingEventListener<Space> {

  /**
   * The adapter is chosen once, when the listener is constructed, so a later flag change does not
   * switch it.
   */
  private ProjectRingSyncAdapter adapter = ProjectRingSyncAdapter.get();

  @Override
  protected void handleRemoved(final Event event) {
    // A full scan whose cost grows with the number of projects; if no project is linked, nothing
    // happens.
    Sequence.fromIterable(QueryOperations.queryGetAll("Project")).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return event.getTargetId().equals(adapter.getAssociatedHubId(it));
      }
    }).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        EntityOperations.remove(it);
      }
    });
  }

  @Override
  protected void handleUpdated(final Event event) {
    Sequence.fromIterable(QueryOperations.queryGetAll("Project")).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return event.getTargetId().equals(adapter.getAssociatedHubId(it));
      }
    }).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        // The space is fetched inside the visitor, once for each matching project.
        final Space space = (Space) ((RemoteAPI) ServiceLocator.getBean("ringRemoteApi")).getSpaceDAO().get(event.getTargetId());
        PrimitiveAssociationSemantics.set(it, "archived", space.isArchived(), Boolean.class);
      }
    });
  }
}
