/*
 * Static access point to one IServiceLocator for code that Spring does not wire. init stores the
 * locator before refreshing it, so beans built during refresh can already look others up, then
 * calls every ServiceLocatorListener bean's onAfterInit in dependency order. Static accessors
 * throw IllegalStateException while no locator is held; close, or the context's own close
 * callback, clears the reference before the context shuts down.
 */
package jetbrains.springframework.configuration.runtime;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.core.io.Resource;

/**
 * Simple class to access Spring beans from non-Spring-aware code.
 * <p/>
 * This is a singleton - there can be only one ServiceLocator in an
 * application at any one time.
 */
public class ServiceLocator {
  private static final Log log = LogFactory.getLog(ServiceLocator.class);

  private static final String CLASSPATH_PREFIX = "classpath";
  private static final String CLASSPATH_WILDCARD_PREFIX = "classpath*:**";
  private static final String CLASSPATH_REPLACE_PREFIX = "classpath*:";

  public static final MyClassPathXmlApplicationContextCreator DEFAULT_CONTEXT_CREATOR = new MyClassPathXmlApplicationContextCreator() {
    public MyClassPathXmlApplicationContext create(final String[] configs, final boolean init) throws BeansException {
      return new MyClassPathXmlApplicationContext(configs, init);
    }
  };

  /**
   * Null means not initialized; set by init, cleared by deinit.
   */
  private static IServiceLocator INSTANCE;

  protected ServiceLocator() {
  }

  public static boolean isInited() {
    return INSTANCE != null;
  }

  protected static void ensureInited() {
    if (INSTANCE == null) {
      throw new IllegalStateException("ServiceLocator is not initialized.");
    }
  }

  public static PlaceholderResolver getResolver() {
    ensureInited();
    return INSTANCE.getResolver();
  }

  public static Resource[] getResources(final String pattern) throws IOException {
    ensureInited();
    return INSTANCE.getResourceLoader().getResources(pattern);
  }

  public static <T> T getBean(final String id) {
    ensureInited();
    // Unchecked cast: a wrong T only fails where the caller uses the result.
    return (T) INSTANCE.getBean(id);
  }

  /**
   * @param id the bean to check
   * @return true if this bean is defined in the ApplicationContext
   */
  public static boolean beanDefined(String id) {
    // Read once into a local so a concurrent deinit cannot null it between the check and the call;
    // with no locator the answer is false rather than an exception.
    IServiceLocator locator = INSTANCE;
    if (locator == null) return false;

    return locator.beanDefined(id);
  }

  /**
   * For unit testing, set a testBean instead of one in the context
   */
  @Deprecated
  public static void setTestBean(final String id, final Object testBeanImplementation) {
    ensureInited();
    INSTANCE.setTestBean(id, testBeanImplementation);
  }

  public static <T> T getOptionalBean(final String id) {
    ensureInited();
    return (T) INSTANCE.getOptionalBean(id);
  }

  /**
   * Call this only at the end of your main method - i.e. on shutdown.
   */
  public static synchronized void close() {
    IServiceLocator inst = INSTANCE;

    if (inst == null) {
      return;
    }

    // Cleared before closing so that, while the context shuts down, isInited is false and static
    // lookups fail fast instead of reaching the closing locator.
    deinit();

    inst.close();
  }

  /**
   * Also called from the context's onClose, so a context closed by its shutdown hook leaves the
   * facade uninitialized too.
   */
  static void deinit() {
    // IMPORTANT: null first, close second!
    INSTANCE = null;
  }

  public static void closeLocal() {
    INSTANCE.closeLocal();
  }

  public static void init(final IServiceLocator locator) {
    // Stored before init so beans created during refresh can use the static accessors; if refresh
    // throws, no listener is notified.
    INSTANCE = locator;
    locator.init();        //create and init all beans defined in context

    fireAfterInit();
  }

  /**
   * Same ordering and notification as after init, but over the locator's local listeners;
   * AbstractServiceLocator reports none.
   */
  public static void fireLocalAfterInit() {
    Map<String, ServiceLocatorListener> listeners = getLocalBeansOfType(ServiceLocatorListener.class);
    List<String> orderedListenerNames = sortServiceLocatorListeners(listeners, checkMissingDependencies(listeners));
    for (String orderedListenerName : orderedListenerNames) {
      ServiceLocatorListener locatorListener = listeners.get(orderedListenerName);
      // Names of missing dependees have no listener and are skipped.
      if (locatorListener != null) {
        locatorListener.onAfterInit();
      }
    }
  }

  private static Map getLocalBeansOfType(final Class type) {
    ensureInited();
    return INSTANCE.getLocalBeansOfType(type);
  }

  private static Map getBeansOfType(final Class type) {
    ensureInited();
    return INSTANCE.getBeansOfType(type);
  }

  private static void fireAfterInit() {
    Map<String, ServiceLocatorListener> listeners = getBeansOfType(ServiceLocatorListener.class);
    List<String> orderedListenerNames = sortServiceLocatorListeners(listeners, checkMissingDependencies(listeners));
    for (String orderedListenerName : orderedListenerNames) {
      ServiceLocatorListener locatorListener = listeners.get(orderedListenerName);
      if (locatorListener != null) {
        locatorListener.onAfterInit();
      }
    }
  }

  /**
   * Collects, for every listener, dependee names that are not listener beans, one entry per
   * listener and dependee pair, so a name can repeat; returns null when nothing is missing, and
   * logs the details only at debug level.
   */
  private static Collection<String> checkMissingDependencies(final Map<String, ServiceLocatorListener> listeners) {
    Map<String, List<String>> missingDependencies = new HashMap<String, List<String>>();
    int missingDependenciesCount = 0;
    for (String listenerName : listeners.keySet()) {
      ServiceLocatorListener listener = listeners.get(listenerName);
      for (String dependeeName : listener.getDependeeNames()) {
        if (!listeners.containsKey(dependeeName)) {
          List<String> names = missingDependencies.get(listenerName);
          if (names == null) {
            names = new ArrayList<String>();
            missingDependencies.put(listenerName, names);
          }
          names.add(dependeeName);
          missingDependenciesCount++;
        }
      }
    }

    if (!missingDependencies.isEmpty()) {
      ArrayList<String> result = new ArrayList<String>(missingDependenciesCount);
      StringBuilder builder = new StringBuilder();
      for (String listenerName : missingDependencies.keySet()) {
        for (String dependeeName : missingDependencies.get(listenerName)) {
          builder.append("Bean ").append(listenerName);
          builder.append(" depends on bean ").append(dependeeName);
          builder.append(" that couldn't be found in configuration\n");
          result.add(dependeeName);
        }
      }
      if (log.isDebugEnabled()) {
        log.debug(builder.toString());
      }
      return result;
    }
    return null;
  }

  private static List<String> sortServiceLocatorListeners(final Map<String, ServiceLocatorListener> listeners, final Collection<String> missing) {
    // Missing names seed the order as if already notified, so listeners that wait only on them are
    // ready in the first pass.
    List<String> orderedListenerNames = missing == null
        ? new ArrayList<String>(listeners.size())
        : new ArrayList<String>(missing); // missing services can be included
    // Working copy: ready entries are removed from it, leaving the caller's map intact.
    Map<String, ServiceLocatorListener> _listeners = new HashMap<String, ServiceLocatorListener>(listeners);
    // Runs passes until every listener and missing name is placed. Example: A with no dependees, B
    // needing A, C needing B and a missing X give seed [X], then finish as [X, A, B, C] in one to
    // three passes, whatever the hash order.
    while (listeners.size() + (missing == null ? 0 : missing.size()) > orderedListenerNames.size()) {
      int numberOfOrdered = 0;
      for (Iterator<Map.Entry<String, ServiceLocatorListener>> i = _listeners.entrySet().iterator(); i.hasNext();) {
        Map.Entry<String, ServiceLocatorListener> entry = i.next();
        if (orderedListenerNames.containsAll(entry.getValue().getDependeeNames())) {
          numberOfOrdered++;
          orderedListenerNames.add(entry.getKey());
          i.remove();
        }
      }
      // A pass that places nothing means every remaining listener waits on another remaining one;
      // the message lists all listeners, not only those in the cycle.
      if (numberOfOrdered == 0) {
        throw new IllegalStateException("ServiceLocatorListeners " + listeners.keySet() + " has cyclic dependencies");
      }
    }
    if (log.isDebugEnabled()) {
      log.debug("ServiceLocatorListeners initialization order:");
      int i = 1;
      for (String s : orderedListenerNames) {
        log.debug("  " + (i++) + " " + s + ((missing != null && missing.contains(s)) ? " (MISSING!)" : ""));
      }
    }
    return orderedListenerNames;
  }

}
