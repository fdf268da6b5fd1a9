/*
 * Tracks Searches sidebar components registered as listeners, each mapped to the user who was
 * current when it registered. getCurrentTemplate finds the component shown in the window of the
 * current request. forEachTemplate runs a callback for every other registered component, and
 * forCurrentTemplate runs it only for that one when it is registered. All map access is
 * synchronized on the map itself.
 */
package jetbrains.charisma.smartui.filter;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.smartui.watchFolder.Searches_HtmlTemplateComponent;
import jetbrains.charisma.smartui.workspace.Issues_RootHtmlTemplateComponent;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.webr.runtime.requestProcessor.WindowManager;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

public class SideBarUpdater {
  private final Map<Searches_HtmlTemplateComponent, Entity> listeners = MapSequence.<Searches_HtmlTemplateComponent, Entity>fromMap(new HashMap<Searches_HtmlTemplateComponent, Entity>());


  /**
   * Returns null when there is no window manager, no request window id or no template controller.
   * It also returns null when the root is not exactly Issues_RootHtmlTemplateComponent, because a
   * subclass fails the class equality check. Otherwise it walks from the root to child "sb", then
   * to its child "s".
   */
  private Searches_HtmlTemplateComponent getCurrentTemplate() {
    Searches_HtmlTemplateComponent template = null;
    WindowManager manager = WindowManager.getWindowManager();
    if (manager != null) {
      String windowId = manager.getRequestWindowId();
      if (windowId != null) {
        ActionController actionController = WindowManager.getWindowManager().getActionController(windowId);
        if (actionController instanceof TemplateActionController) {
          TemplateActionController controller = (TemplateActionController) actionController;
          TemplateComponent rootComponent = controller.getRootTemplateComponent(true);
          if (((Object) rootComponent).getClass().equals(Issues_RootHtmlTemplateComponent.class)) {
            Issues_RootHtmlTemplateComponent issues = (Issues_RootHtmlTemplateComponent) rootComponent;
            template = (Searches_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((Sidebars_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(issues).get("sb")).get("s");
          }
        }
      }
    }
    return template;
  }


  public void addListener(Searches_HtmlTemplateComponent template) {
    synchronized (listeners) {
      // Registering the same component again replaces its user with the one current now.
      MapSequence.fromMap(listeners).put(template, CurrentUserResidence.getResident());
    }
  }


  public void removeListener(Searches_HtmlTemplateComponent temlpate) {
    synchronized (listeners) {
      MapSequence.fromMap(listeners).removeKey(temlpate);
    }
  }

  void forEachTemplate(_FunctionTypes._void_P2_E0<? super Searches_HtmlTemplateComponent, ? super Entity> process) {
    Searches_HtmlTemplateComponent currentTemplate = getCurrentTemplate();

    // The size is read outside the lock and is used only as a capacity hint.
    List<Tuples._2<Searches_HtmlTemplateComponent, Entity>> copy = ListSequence.fromList(new ArrayList<Tuples._2<Searches_HtmlTemplateComponent, Entity>>(MapSequence.fromMap(listeners).count()));


    // The pairs are copied under the lock and the callbacks run after it is released. A callback
    // can then add or remove listeners without changing the map during iteration.
    synchronized (listeners) {
      for (Searches_HtmlTemplateComponent template : SetSequence.fromSet(MapSequence.fromMap(listeners).keySet())) {
        // Compared by identity. When there is no current template, every registered component is
        // included.
        if (template != currentTemplate) {
          ListSequence.fromList(copy).addElement(MultiTuple.<Searches_HtmlTemplateComponent, Entity>from(template, MapSequence.fromMap(listeners).get(template)));
        }
      }
    }

    for (Tuples._2<Searches_HtmlTemplateComponent, Entity> pair : ListSequence.fromList(copy)) {
      process.invoke(pair._0(), pair._1());
    }
  }


  void forCurrentTemplate(_FunctionTypes._void_P2_E0<? super Searches_HtmlTemplateComponent, ? super Entity> process) {
    Searches_HtmlTemplateComponent currentTemplate = getCurrentTemplate();
    if (currentTemplate != null) {
      Entity user;
      synchronized (listeners) {
        user = MapSequence.fromMap(listeners).get(currentTemplate);
      }
      // The callback runs only if the current component is registered, since an unregistered one
      // maps to no user.
      if (!(EntityOperations.equals(user, null))) {
        process.invoke(currentTemplate, user);
      }
    }
  }
}
