/*
 * Keeps one window manager per HTTP session, stored as a session attribute, mapping window ids to
 * their ActionController. Ids move between a taken set and a released set, and released ids are
 * reused before new ones are minted from a global counter. generateWindowId first evicts
 * controllers that report themselves ready to die and frees their ids. The instance lock guards
 * the maps, while destroy and exitActionSafe calls on controllers run outside it.
 */
package jetbrains.mps.webr.runtime.requestProcessor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.BaseApplication;

public class WindowManager {
  private static String WINDOW_MANAGER_SESSION_KEY = WindowManager.class.getName() + "_KEY";
  /**
   * Shared by all sessions and starts at a random value below 1,000,000. New ids are its
   * successive increments, so a start of 41 yields "42" first.
   */
  private static AtomicLong globalId = new AtomicLong((long) (Math.random() * 1000000));
  protected static Log log = LogFactory.getLog(WindowManager.class);

  public WindowManager() {
  }

  private final Map<String, ActionController> actionControllers = MapSequence.<String, ActionController>fromMap(new HashMap<String, ActionController>());
  /**
   * takeId and releaseId move an id from one of these sets to the other, so an id is never in
   * both.
   */
  private final Set<String> takenIds = new HashSet<String>();
  private final Set<String> releaseIds = new HashSet<String>();

  public String getRequestWindowId() {
    return BaseApplication.getCurrentWindowId();
  }

  public int getActionControllersCount() {
    synchronized (this) {
      return MapSequence.fromMap(this.actionControllers).count();
    }
  }

  public String generateWindowId() {
    String windowId;

    Map<String, ActionController> oldActionControllers;

    synchronized (this) {
      oldActionControllers = collectOldActionControllers();

      for (String winId : SetSequence.fromSet(MapSequence.fromMap(oldActionControllers).keySet())) {
        releaseId(winId);
      }

      // A released id is reused before the counter advances. Which one comes back depends on
      // HashSet iteration order.
      if (releaseIds.isEmpty()) {
        windowId = String.valueOf(globalId.incrementAndGet());
      } else {
        windowId = releaseIds.iterator().next();
      }

      takeId(windowId);
    }

    // Evicted controllers are destroyed after the lock is released, so their teardown never blocks
    // other callers of this manager.
    for (String winId : SetSequence.fromSet(MapSequence.fromMap(oldActionControllers).keySet())) {
      MapSequence.fromMap(oldActionControllers).get(winId).destroy();
    }

    if (log.isDebugEnabled()) {
      log.debug("Generated new windowId: " + windowId);
    }
    // Also makes the new id the current window id of the request thread.
    BaseApplication.setCurrentWindowId(windowId);
    return windowId;
  }

  public void destroy() {
    // Does nothing if the service locator was never set up.
    if (ServiceLocator.isInited() == false) {
      return;
    }
    List<ActionController> values;
    synchronized (this) {
      // Takes a snapshot of the controllers under the lock and destroys them outside it. The map
      // itself is left unchanged.
      values = Sequence.fromIterable((Sequence.<ActionController>fromIterable(((Iterable<ActionController>) MapSequence.fromMap(actionControllers).values())))).toListSequence();
    }
    for (ActionController actionController : ListSequence.fromList(values)) {
      actionController.destroy();
    }
  }

  public ActionController getActionController(String windowId) {
    synchronized (this) {
      return MapSequence.fromMap(actionControllers).get(windowId);
    }
  }

  public boolean isSameActionController(String windowId, ActionController actionController) {
    return actionController.isSame(getActionController(windowId));
  }

  /**
   * The old controller's exitActionSafe runs before the lock is taken. A null controller removes
   * the mapping and releases the id, and anything else stores it and marks the id taken.
   */
  public void replaceActionController(String windowId, ActionController actionController) {
    ActionController oldActionController = getActionController(windowId);
    if (oldActionController != null) {
      oldActionController.exitActionSafe();
    }
    synchronized (this) {
      if (actionController != null) {
        MapSequence.fromMap(actionControllers).put(windowId, actionController);
        takeId(windowId);
      } else {
        MapSequence.fromMap(actionControllers).removeKey(windowId);
        releaseId(windowId);
      }
    }
  }

  /**
   * Must run with the instance lock held, as generateWindowId does. Entries whose controller
   * isReadyToDie are removed through the key-set iterator and returned so that they can be
   * destroyed later.
   */
  private Map<String, ActionController> collectOldActionControllers() {
    Map<String, ActionController> oldActionControllers = MapSequence.<String, ActionController>fromMap(new HashMap<String, ActionController>());
    Iterator<String> i = SetSequence.fromSet(MapSequence.fromMap(actionControllers).keySet()).iterator();
    while (i.hasNext()) {
      String windowId = i.next();
      ActionController actionController = getActionController(windowId);
      if (actionController.isReadyToDie()) {
        i.remove();
        MapSequence.fromMap(oldActionControllers).put(windowId, actionController);
      }
    }
    return oldActionControllers;
  }

  private void takeId(String id) {
    takenIds.add(id);
    releaseIds.remove(id);
  }

  private void releaseId(String id) {
    takenIds.remove(id);
    releaseIds.add(id);
  }

  /**
   * Creates the manager on first use, checking the attribute again under a class-wide lock so that
   * two threads do not both create one. An IllegalStateException from an invalidated session
   * yields null.
   */
  public static WindowManager getWindowManager(HttpSession session) {
    if (session == null) {
      return null;
    }
    try {
      WindowManager windowManager = findWindowManager(session);
      if (windowManager == null) {
        synchronized (WindowManager.class) {
          windowManager = (WindowManager) session.getAttribute(WINDOW_MANAGER_SESSION_KEY);
          if (windowManager == null) {
            windowManager = new WindowManager();
            session.setAttribute(WINDOW_MANAGER_SESSION_KEY, windowManager);
          }
        }
      }
      return windowManager;
    } catch (IllegalStateException e) {
      return null;
    }
  }

  public static WindowManager findWindowManager(HttpSession session) {
    if (session == null) {
      return null;
    }
    try {
      return (WindowManager) session.getAttribute(WINDOW_MANAGER_SESSION_KEY);
    } catch (IllegalStateException e) {
      return null;
    }
  }

  public static WindowManager getWindowManager() {
    HttpServletRequest request = BaseApplication.getRequest();
    if (request == null) {
      return null;
    }
    // getSession() with no argument creates a session if the request has none, so a manager is
    // always attached when a request exists.
    HttpSession session = request.getSession();
    return getWindowManager(session);
  }
}
