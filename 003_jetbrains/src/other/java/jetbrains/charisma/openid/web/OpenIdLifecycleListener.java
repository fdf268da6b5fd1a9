/*
 * Prepares OpenID support when the application starts: inside a transient store session it loads
 * the global OpenID settings and creates the ConsumerManager ahead of first use. It commits the
 * session only if it opened it, and aborts that session on any throwable; stop does nothing.
 */
package jetbrains.charisma.openid.web;

import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import jetbrains.charisma.openid.persistence.OpenIdSettingsImpl;
import jetbrains.charisma.plugins.AppLifecycleListener;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class OpenIdLifecycleListener implements AppLifecycleListener {

  public void start() {
    boolean createdSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession transientSession = DnqUtils.beginTransientSession("start_0");
    try {
      OpenIdSettingsImpl.getGlobal();
      OpenIdSettingsImpl.getConsumerManager();  // pre-init manager
    } catch (Throwable t) {
      if (createdSession) {
        TransientStoreUtil.abort(t, transientSession);
      }
      if (t instanceof RuntimeException) {
        throw (RuntimeException) t;
      } else {
        throw new RuntimeException(t);
      }
    } finally {
      if (createdSession) {
        TransientStoreUtil.commit(transientSession);
      }
    }
  }

  public void stop() {
  }
}
