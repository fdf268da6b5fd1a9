/*
 * On application start, fetches the "jiraIntegrationSettings" bean inside a transient session,
 * opening its own session only when none is current. A failure aborts the owned session and is
 * rethrown, wrapped in a RuntimeException if it is checked. The owned session is committed in the
 * finally block. stop does nothing.
 */
package jetbrains.charisma.authentication;

import jetbrains.exodus.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.charisma.plugins.AppLifecycleListener;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class JiraLifecycleListener implements AppLifecycleListener {

  public void start() {
    boolean ownSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession session = DnqUtils.beginTransientSession("start_0");
    try {
      ServiceLocator.getBean("jiraIntegrationSettings");
    } catch (final Throwable ex) {
      if (ownSession) {
        TransientStoreUtil.abort(ex, session);
      }
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      } else {
        throw new RuntimeException(ex);
      }
    } finally {
      if (ownSession) {
        TransientStoreUtil.commit(session);
      }
    }
  }

  public void stop() {
  }
}
