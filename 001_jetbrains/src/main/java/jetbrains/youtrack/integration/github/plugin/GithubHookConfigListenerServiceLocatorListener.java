/*
 * When a user group is renamed, pushes a hook update to GitHub for every GithubRepo whose
 * committers link points at that group. The listener is attached to UserGroup events after service
 * setup and is skipped entirely when the integration is disabled.
 */
package jetbrains.youtrack.integration.github.plugin;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocatorAdapter;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.integration.github.persistence.GithubRepoImpl;
import jetbrains.youtrack.integration.github.rest.GitHubRest;

public class GithubHookConfigListenerServiceLocatorListener extends ServiceLocatorAdapter {
  public GithubHookConfigListenerServiceLocatorListener() {
  }
  public void onAfterInit() {
    if (!GithubRepoImpl.DISABLE_GITHUB_INTEGRATION) {
      EventsMultiplexer.getInstance().addListener("UserGroup", new EntityAdapter<Entity>() {
        // Runs asynchronously after the update is committed. Reading name with the all-users
        // group's localized name as default means an unset name compares as that name, so only a
        // real rename passes the check.
        public void updatedAsync(Entity old, final Entity current) {
          if (objectsNotEqual(PrimitiveAssociationSemantics.get(old, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale()), PrimitiveAssociationSemantics.get(current, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale()))) {
            Iterable<Entity> reposToUpdate = QueryOperations.query(null, "GithubRepo", new LinkEqual("committers", current));
            for (Entity conf : Sequence.fromIterable(reposToUpdate)) {
              GitHubRest.getInstance().updateHook(conf);
            }
          }
        }
      }
      );
    }
  }
  /**
   * Null-safe inequality: two nulls are equal, and null against a non-null value is unequal.
   */
  private static boolean objectsNotEqual(Object el1, Object el2) {
    return el1 != null ? !(el1.equals(el2)) : el1 != el2;
  }
}
