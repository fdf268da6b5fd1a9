/*
 * Listens for updates to an issue shown by an IssueItem component and refreshes the view, either
 * by calling the search request's refreshHierarchy callback or by redrawing the single issue. The
 * synchronous update path records the window id of the current request in winId and reacts only
 * when it matches the window this listener was made for. The asynchronous path reacts only when
 * the last recorded winId differs, so an update already handled synchronously in the listener's
 * own window is not handled twice.
 */
package jetbrains.charisma.smartui.content;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.requestProcessor.WindowManager;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IssueItemListener extends EntityAdapter<Entity> {
  protected static Log log = LogFactory.getLog(IssueItemListener.class);
  private IssueItem_HtmlTemplateComponent template;
  private final String listenerWinId;
  /**
   * Volatile because updatedSync writes it and updatedAsync reads it; until the first synchronous
   * update it is null.
   */
  private volatile String winId;

  public IssueItemListener(IssueItem_HtmlTemplateComponent template, String listenerWinId) {
    this.template = template;
    this.listenerWinId = listenerWinId;
  }

  @Override
  public void updatedSync(final Entity old, final Entity current) {
    WindowManager windowManager = WindowManager.getWindowManager();
    // With no window manager the id is the empty string, which matches only when listenerWinId is
    // also empty.
    winId = windowManager != null ? windowManager.getRequestWindowId() : "";
    if (nullSafeEquals(winId, listenerWinId)) {
      if (log.isDebugEnabled()) {
        log.debug("Updated sync callback");
      }
      callback(current, old, false);
    }
  }

  @Override
  public void updatedAsync(final Entity old, final Entity current) {
    // Before any synchronous update winId is null, so this fires unless listenerWinId is null too.
    if (nullSafeNotEquals(winId, listenerWinId)) {
      if (log.isDebugEnabled()) {
        log.debug("Updated Async callback");
      }
      callback(current, old, false);
    }
  }

  private void callback(Entity current, Entity old, boolean focus) {
    // When the search request has showHierarchy set, the whole hierarchy is refreshed with the new
    // and old entity. If no refreshHierarchy callback was passed, nothing happens. Otherwise only
    // this issue's row is redrawn.
    if ((Boolean) PrimitiveAssociationSemantics.get((Entity) template.getTemplateParameters().get("searchRequest"), "showHierarchy", Boolean.class, null)) {
      if (template.getTemplateParameters().get("refreshHierarchy") != null) {
        ((_FunctionTypes._void_P2_E0<? super Entity, ? super Entity>) template.getTemplateParameters().get("refreshHierarchy")).invoke(current, old);
      }
    } else {
      template.redrawIssue(focus);
    }
  }

  /**
   * Two nulls count as equal; a null and a non-null never do.
   */
  private static boolean nullSafeEquals(Object a, Object b) {
    return a != null ? a.equals(b) : a == b;
  }

  private static boolean nullSafeNotEquals(Object a, Object b) {
    return a != null ? !a.equals(b) : a != b;
  }
}
