/*
 * Stops application services and drops JVM-level caches at shutdown. It stops the lifecycle
 * listeners, finishes the JIRA SOAP async processor and releases the JIRA SOAP client. It then
 * clears the jabber service password, where any failure is only logged as a warning. Finally it
 * flushes the bean Introspector caches and calls ResourceBundle.clearCache through reflection,
 * logging lookup and invocation failures instead of throwing them.
 */
package jetbrains.charisma.main;

import java.beans.Introspector;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ResourceBundle;

import jetbrains.charisma.jira.client.soap.JiraSoapAsyncProcessor;
import jetbrains.charisma.jira.client.soap.JiraSoapClient;
import jetbrains.charisma.plugins.AppLifecycleListeners;
import jetbrains.mps.webr.notifications.runtime.spring.JabberServiceImpl;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class YouTrackShutdown {
  protected static Log log = LogFactory.getLog(YouTrackShutdown.class);

  public static void shutdown() {
    ((AppLifecycleListeners) ServiceLocator.getBean("appLifecycleListeners")).stop();
    ((JiraSoapAsyncProcessor) ServiceLocator.getBean("jiraSoapAsyncProcessor")).finish();
    JiraSoapClient.release();

    try {
      ((JabberServiceImpl) ServiceLocator.getBean("jabberService")).setPassword(null);
    } catch (Throwable e) {
      if (log.isWarnEnabled()) {
        log.warn("Problems shutting down jabber connection", e);
      }
    }

    Introspector.flushCaches();
    try {
      Method clearCache = ResourceBundle.class.getMethod("clearCache");
      clearCache.invoke(YouTrackShutdown.class.getClassLoader());
    } catch (NoSuchMethodException nsme) {
      if (log.isWarnEnabled()) {
        log.warn("Can't find ResourceBundle.clearCache. This method is available since java 1.6!", nsme);
      }
    } catch (InvocationTargetException ite) {
      if (log.isErrorEnabled()) {
        log.error("Can't invoke ResourceBundle.clearCache.", ite);
      }
    } catch (IllegalAccessException iae) {
      if (log.isErrorEnabled()) {
        log.error("Can't invoke ResourceBundle.clearCache.", iae);
      }
    }
  }
}
