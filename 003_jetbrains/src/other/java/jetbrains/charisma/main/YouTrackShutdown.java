/*
 * Tears the application down. It stops lifecycle listeners, finishes the asynchronous processor
 * and releases the client, then flushes the JavaBeans Introspector caches and clears the
 * ResourceBundle cache through reflection. Reflection failures are logged and do not stop the
 * shutdown.
 */
package jetbrains.charisma.main;

import java.beans.Introspector;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ResourceBundle;

import jetbrains.charisma.jira.client.soap.JiraSoapAsyncProcessor;
import jetbrains.charisma.jira.client.soap.JiraSoapClient;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class YouTrackShutdown {

  /**
   * Shared static logger; failures below are logged only when their level is enabled.
   */
  protected static Log log = LogFactory.getLog(YouTrackShutdown.class);

  static public void shutdown() {
    ((jetbrains.charisma.plugins.AppLifecycleListeners) ServiceLocator.getBean("appLifecycleListeners")).stop();

    // The processor is finished before the client is released.
    JiraSoapAsyncProcessor.getInstance().finish();
    JiraSoapClient.release();

    Introspector.flushCaches();

    try {
      // clears the resource bundle cache via reflection
      final Method clearCache = ResourceBundle.class.getMethod("clearCache");
      // ResourceBundle.clearCache is looked up by name, with no parameter types, and invoked
      // reflectively.
      clearCache.invoke(YouTrackShutdown.class.getClassLoader());
    } catch (NoSuchMethodException nsme) {
      // jre < 1.6
      if (log.isWarnEnabled()) {
        // A missing method is logged as a warning, while invocation or access failures are logged
        // as errors; none of them is rethrown.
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
