/*
 * Refreshes the hook of every GitHub repository when the base URL in the notifications
 * configuration changes. The app lifecycle drives it: start attaches one listener to the
 * notificationsConfig entity, and stop detaches that same instance. Both steps are skipped when
 * the integration is disabled.
 */
package jetbrains.youtrack.integration.github.plugin;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.plugins.AppLifecycleListener;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.integration.github.persistence.GithubRepoImpl;
import jetbrains.youtrack.integration.github.rest.GitHubRest;
import jetbrains.youtrack.integration.github.rest.GithubException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NotificationConfigListener implements AppLifecycleListener {
  protected static Log log = LogFactory.getLog(NotificationConfigListener.class);
  /**
   * Kept in a field so stop removes exactly the object start registered.
   */
  private EntityAdapter<Entity> listener = new EntityAdapter<Entity>() {
    public void updatedAsync(final Entity old, Entity current) {
      // Returns at once unless baseUrl is reported changed, so other configuration edits cause no
      // GitHub traffic.
      if (!(EntityOperations.hasChanges(((TransientEntity)old), "baseUrl"))) {
        return;
      }
      // Every GithubRepo is updated, whatever its hook state. Each failure is caught per repo and
      // logged with its owner/name, so one failing repository does not stop the rest from being
      // updated.
      for (Entity repo : Sequence.fromIterable(QueryOperations.queryGetAll("GithubRepo"))) {
        try {
          GitHubRest.getInstance().updateHook(repo);
        } catch (GithubException exception) {
          if (log.isErrorEnabled()) {
            log.error("For repo " + ((GithubRepoImpl)DnqUtils.getPersistentClassInstance(repo, "GithubRepo")).getFullName(repo), exception);
          }

        }
      }
    }
  }
  ;
  public NotificationConfigListener() {
  }
  public void start() {
    if (!GithubRepoImpl.DISABLE_GITHUB_INTEGRATION) {
      EventsMultiplexer.getInstance().addListener(((Entity)ServiceLocator.getBean("notificationsConfig")), listener);
    }
  }
  /**
   * Uses removeListenerSafe, the counterpart to start's addListener for the same entity and
   * listener.
   */
  public void stop() {
    if (!GithubRepoImpl.DISABLE_GITHUB_INTEGRATION) {
      EventsMultiplexer.removeListenerSafe(((Entity)ServiceLocator.getBean("notificationsConfig")), listener);
    }
  }
}
