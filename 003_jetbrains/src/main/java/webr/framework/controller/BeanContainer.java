/*
 * Holds the local-scope beans of one servlet context and the callbacks that end them. The bean map
 * is copy-on-write: setBean and remove build a new map and publish it through a volatile field, so
 * getBean reads without locking. destroy marks the container as destroying, swaps in an empty map,
 * then runs the collected callbacks after releasing its locks.
 */
package webr.framework.controller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;

/**
 * The "local" scope's beans of one servlet context, with their destruction callbacks. Readers do
 * not lock; writers hold writeSynchObject (see WebLocalScope).
 */
public class BeanContainer {
  private static final Log log = LogFactory.getLog(BeanContainer.class);

  public final Object writeSynchObject = new Object();
  /**
   * Set only by destroy and never cleared.
   */
  public volatile boolean destroying = false;

  private final ServletConfig config;
  private final ServletContext context;
  private volatile Map<String, Object> beans = new HashMap<String, Object>();
  /**
   * Insertion-ordered, so destroy can run the callbacks newest first.
   */
  private final Map<String, Runnable> destructionCallbacks = new LinkedHashMap<String, Runnable>();

  public BeanContainer(ServletConfig config, ServletContext context) {
    this.config = config;
    this.context = context;
  }

  public ServletConfig getConfig() {
    return config;
  }

  public ServletContext getContext() {
    return context;
  }

  public Object getBean(String name) {
    return beans.get(name);
  }

  public void setBean(String name, Object bean) {
    // The whole map is copied and then swapped in, so readers see either the old map or the new
    // one, never a map in the middle of a change.
    Map<String, Object> result = new HashMap<String, Object>(beans);
    result.put(name, bean);
    beans = result;
  }

  public Object remove(String name) {
    Map<String, Object> result = new HashMap<String, Object>(beans);
    Object removed = result.remove(name);
    beans = result;
    synchronized (destructionCallbacks) {
      // The callback is dropped too, so a removed bean is not destroyed again when the container
      // ends.
      destructionCallbacks.remove(name);
    }
    return removed;
  }

  public void registerDestructionCallback(String name, Runnable callback) {
    synchronized (destructionCallbacks) {
      destructionCallbacks.put(name, callback);
    }
  }

  /**
   * Runs the destruction callbacks in reverse registration order; a failing callback is logged and
   * the others still run.
   */
  public void destroy(ConfigurableBeanFactory beanFactory) {
    List<Runnable> callbacks;
    synchronized (writeSynchObject) {
      destroying = true;
      synchronized (destructionCallbacks) {
        // Callbacks are copied and cleared under the locks and run after them, so slow callbacks
        // do not hold up other writers.
        callbacks = new ArrayList<Runnable>(destructionCallbacks.values());
        destructionCallbacks.clear();
      }
      beans = new HashMap<String, Object>();
    }
    for (int i = callbacks.size() - 1; i >= 0; i--) {
      try {
        callbacks.get(i).run();
      } catch (RuntimeException e) {
        log.error("Can't destroy local bean", e);
      }
    }
  }
}
