/*
 * Forwards servlet session events to the WebrSessionListenerImpl singleton, and does nothing while
 * that singleton does not exist.
 */
package jetbrains.mps.webr.runtime.session;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import webr.framework.controller.BaseApplication;
import webr.framework.controller.BeanContainer;
import webr.framework.controller.WebLocalScope;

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

  /**
   * The web server's session scavenger ends expired sessions on a thread with neither a request's
   * servlet context nor a local container: there the clean-up runs with the container of the
   * session's servlet context, the one request threads find by theirs.
   */
  public void sessionDestroyed(HttpSessionEvent e) {
    // A container is looked up only when the thread has neither a servlet context nor a local
    // container. Otherwise the one the thread already sees is used and nothing is bound.
    BeanContainer container = (BaseApplication.getServletContext() == null && WebLocalScope.LOCAL_CONTAINER.get() == null ? WebLocalScope.CONTAINERS.get(e.getSession().getServletContext()) : null);
    if (container != null) {
      // Bound only for this call; the finally block always unbinds it, so the scavenger thread
      // keeps no container afterwards.
      WebLocalScope.setLocalBeanContainer(container);
    }
    try {
      if (WebrSessionListenerImpl.getInstance() != null) {
        WebrSessionListenerImpl.getInstance().sessionDestroyed(e.getSession(), e.getSession().getServletContext());
      }
    } finally {
      if (container != null) {
        WebLocalScope.removeLocalBeanContainer();
      }
    }
  }
}
