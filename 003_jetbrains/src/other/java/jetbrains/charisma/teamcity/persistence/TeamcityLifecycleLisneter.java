/*
 * At application start, makes sure the global TeamcityServerSettings entity exists by calling
 * getGlobal inside a transient session. The listener commits or aborts that session only when it
 * opened the session itself.
 */
package jetbrains.charisma.teamcity.persistence;

import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import jetbrains.charisma.plugins.AppLifecycleListener;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class TeamcityLifecycleLisneter implements AppLifecycleListener {

  public void start() {
    // Checked before beginTransientSession so the listener knows whether the session belongs to it
    // or to a caller.
    boolean ownsSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession session = DnqUtils.beginTransientSession("start_0");

    try {
      TeamcityServerSettingsImpl.getGlobal();
    } catch (Throwable e) {
      if (ownsSession) {
        TransientStoreUtil.abort(e, session);
      }
      // Checked exceptions are wrapped, because start declares none.
      if (e instanceof RuntimeException) {
        throw (RuntimeException)e;
      }
      throw new RuntimeException(e);
    } finally {
      if (ownsSession) {
        TransientStoreUtil.commit(session);
      }
    }
  }

  public void stop() {
  }

}
