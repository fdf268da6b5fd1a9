/*
 * Applies Hub resource events to local projects, selecting every project whose stored resource id
 * equals the event's target id by scanning all projects. A removal deletes the matching projects;
 * an update fetches the resource's id and name and copies the name back. The update path flushes
 * the transient session itself.
 */
package jetbrains.youtrack.ring.sync;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.jetpass.api.event.Event;
import jetbrains.jetpass.api.security.Resource;
import jetbrains.jetpass.client.accounts.Partial;
import jetbrains.jetpass.rest.dto.ResourceJSON;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.ring.login.AuthClientWrapper;

import org.apache.commons.lang3.StringUtils;

/**
 * Hub resource event / listener logic.
 */
public class ResourceRingEventListener extends FilteringRingEventListener<Resource> {

  /**
   * Chosen once at construction; only getAssociatedHubResourceId is used, which both adapter
   * variants share.
   */
  private ProjectRingSyncAdapter adapter = ProjectRingSyncAdapter.get();

  public ResourceRingEventListener() {
  }

  /**
   * Deletes every project linked to the removed resource, not just the first one found.
   */
  protected void handleRemoved(final Event event) {

    Sequence.fromIterable(((Iterable<Entity>) QueryOperations.queryGetAll("Project"))).where(new IWhereFilter<Entity>() {

      public boolean accept(Entity project) {
        return event.getTargetId().equals(adapter.getAssociatedHubResourceId(project));
      }
    }).visitAll(new IVisitor<Entity>() {

      public void visit(Entity it) {
        EntityOperations.remove(it);
      }
    });
  }

  protected void handleUpdated(final Event event) {
    // Fetched once before the scan, asking Hub for only the id and name fields.
    final ResourceJSON resource = ((AuthClientWrapper) ServiceLocator.getBean("ringAuthClient")).getAccountsClient().getResourceClient().getResource(event.getTargetId(), Partial.resource(Partial.Resource.ID, Partial.Resource.NAME));


    Sequence.fromIterable(((Iterable<Entity>) QueryOperations.queryGetAll("Project"))).where(new IWhereFilter<Entity>() {

      public boolean accept(Entity project) {
        return event.getTargetId().equals(adapter.getAssociatedHubResourceId(project));
      }
    }).visitAll(new IVisitor<Entity>() {

      public void visit(Entity youtrackProject) {
        // removeStart strips the prefix only when the name begins with it: "YouTrack Project Demo"
        // becomes "Demo", while a name without the prefix is copied unchanged.
        PrimitiveAssociationSemantics.set(youtrackProject, "name", StringUtils.removeStart(resource.getName(), "YouTrack Project "), String.class);
      }
    });
    // Flushes so the renamed projects are written in the current transient session.
    DnqUtils.getCurrentTransientSession().flush();
  }
}
