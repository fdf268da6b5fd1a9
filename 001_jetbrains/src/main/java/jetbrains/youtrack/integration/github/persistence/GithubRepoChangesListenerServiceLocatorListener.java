/*
 * Once service setup finishes, registers a GithubRepoChangesListener for GithubRepo entity events,
 * unless the GitHub integration is disabled by the system property.
 */
package jetbrains.youtrack.integration.github.persistence;

import jetbrains.springframework.configuration.runtime.ServiceLocatorAdapter;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;

public class GithubRepoChangesListenerServiceLocatorListener extends ServiceLocatorAdapter {
  public GithubRepoChangesListenerServiceLocatorListener() {
  }
  public void onAfterInit() {
    if (!GithubRepoImpl.DISABLE_GITHUB_INTEGRATION) {
      EventsMultiplexer.getInstance().addListener("GithubRepo", new GithubRepoChangesListener());
    }
  }
}
