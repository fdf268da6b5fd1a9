package jetbrains.mps.webr.runtime.session;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * The container's session listener (web.xml): hands each session's start and end to the
 * webrSessionListener bean, which keeps the live sessions and their windows.
 */
public class WebrHttpSessionListener implements HttpSessionListener {
  public void sessionCreated(HttpSessionEvent e) {
    if (WebrSessionListenerImpl.getInstance() != null) {
      WebrSessionListenerImpl.getInstance().sessionCreated(e.getSession(), e.getSession().getServletContext());
    }
  }

  public void sessionDestroyed(HttpSessionEvent e) {
    if (WebrSessionListenerImpl.getInstance() != null) {
      WebrSessionListenerImpl.getInstance().sessionDestroyed(e.getSession(), e.getSession().getServletContext());
    }
  }
}
