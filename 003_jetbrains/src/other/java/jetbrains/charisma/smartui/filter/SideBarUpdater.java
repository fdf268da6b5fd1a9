/*
 * Keeps the tag and saved-query sidebars of open issues-page search panels in step with changes to
 * those entities and to their sharing settings. The first addListener call builds two refresh
 * callbacks and subscribes entity listeners to the events multiplexer; every call records a panel
 * together with the user resident at that moment. Sync event handlers refresh the panel of the
 * window serving the current request, and async handlers refresh every other registered panel.
 * Each refresh is wrapped in a filter that checks, per panel user, read access or a change in
 * visibility. The map is guarded by the class lock, and callbacks run on a snapshot taken outside
 * it.
 */
package jetbrains.charisma.smartui.filter;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientEntity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.OperationImpl;
import jetbrains.charisma.persistent.UserImpl;
import jetbrains.charisma.smartui.watchFolder.WatchFolderCounts;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.charisma.smartui.watchFolder.WatchFoldersSideBar_HtmlTemplateComponent;
import jetbrains.charisma.smartui.workspace.Issues_RootHtmlTemplateComponent;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.requestProcessor.WindowManager;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.LinkUtil;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.mps.webr.runtime.util.ParameterUtil;
import jetbrains.mps.webr.tickComponent.runtime.TickComponentUtil;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.joda.time.Period;

import webr.framework.textBuilder.TBuilderContext;

public class SideBarUpdater {
  /**
   * Registered panels mapped to the user resident when each registered; stays null until the first
   * addListener, and its being non-null marks that the event subscriptions already exist.
   */
  private static Map<Searches_HtmlTemplateComponent, Entity> listeners;

  /**
   * Re-renders the panel's "tsb" child sidebar and restarts its "countIssuesTicker" widget with a
   * five second period; refreshSavedQueries does the same for the "sqsb" child.
   */
  private static _FunctionTypes._void_P2_E0<? super TemplateComponent, ? super Entity> refreshTags;
  private static _FunctionTypes._void_P2_E0<? super TemplateComponent, ? super Entity> refreshSavedQueries;

  public static void addListener(final Searches_HtmlTemplateComponent template) {
    // The second check inside the lock lets only one thread build the callbacks and subscribe, so
    // simultaneous first registrations cannot subscribe twice and make every event refresh each
    // panel twice.
    if (listeners == null) {
      synchronized (SideBarUpdater.class) {
        if (listeners == null) {
          refreshTags = new _FunctionTypes._void_P2_E0<TemplateComponent, Entity>() {
            public void invoke(TemplateComponent template, Entity user) {
              Widget.addCommandResponseSafe((WatchFoldersSideBar_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(template).get("tsb"), HtmlTemplate.refresh((WatchFoldersSideBar_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(template).get("tsb")));
              // The ticker is restarted after the sidebar refresh is queued, so issue counts in
              // the re-rendered list are polled again.
              TickComponentUtil.start(template.getWidget("countIssuesTicker"), Period.seconds(5));
            }
          };
          refreshSavedQueries = new _FunctionTypes._void_P2_E0<TemplateComponent, Entity>() {
            public void invoke(TemplateComponent template, Entity user) {
              Widget.addCommandResponseSafe((WatchFoldersSideBar_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(template).get("sqsb"), HtmlTemplate.refresh((WatchFoldersSideBar_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(template).get("sqsb")));
              TickComponentUtil.start(template.getWidget("countIssuesTicker"), Period.seconds(5));
            }
          };
          // The map is created before any subscription, so events arriving once a listener is
          // added find a map to read.
          listeners = MapSequence.fromMap(new HashMap<Searches_HtmlTemplateComponent, Entity>());
          // A tag event reaches the panel of the request that caused it through the sync handlers
          // and reaches all other panels through the async ones, each only for users allowed to
          // read the tag.
          EventsMultiplexer.getInstance().addListener("IssueTag", new EntityAdapter<Entity>() {
            @Override
            public void addedAsync(Entity added) {
              forEachTemplate(whereHasAccess(refreshTags, added));
            }

            @Override
            public void addedSync(Entity added) {
              forCurrentTemplate(whereHasAccess(refreshTags, added));
            }

            @Override
            public void removedSyncBeforeFlush(Entity removed) {
              // Removal has no async handler here, so both the current panel and all others are
              // refreshed in this one call, before the deletion is flushed.
              forCurrentTemplate(whereHasAccess(refreshTags, removed));
              forEachTemplate(whereHasAccess(refreshTags, removed));
            }

            @Override
            public void updatedAsync(final Entity old, Entity current) {
              // Only a rename changes what the sidebar lists; changes to the tag's issues trigger
              // no refresh.
              if (EntityOperations.hasChanges((TransientEntity) old, "name")) {
                forEachTemplate(whereHasAccess(refreshTags, current));
              }
              if (EntityOperations.hasChanges((TransientEntity) old, "issues")) {
                // TODO count change

              }
            }

            @Override
            public void updatedSync(final Entity old, Entity current) {
              if (EntityOperations.hasChanges((TransientEntity) old, "name")) {
                forCurrentTemplate(whereHasAccess(refreshTags, current));
              }
              if (EntityOperations.hasChanges((TransientEntity) old, "issues")) {
                // TODO count change

              }
            }
          });

          // Same routing as for tags, applied to saved queries and the saved-query sidebar.
          EventsMultiplexer.getInstance().addListener("SavedQuery", new EntityAdapter<Entity>() {
            @Override
            public void addedAsync(Entity added) {
              forEachTemplate(whereHasAccess(refreshSavedQueries, added));
            }

            @Override
            public void addedSync(Entity added) {
              forCurrentTemplate(whereHasAccess(refreshSavedQueries, added));
            }

            @Override
            public void removedSyncBeforeFlush(Entity removed) {
              forCurrentTemplate(whereHasAccess(refreshSavedQueries, removed));
              forEachTemplate(whereHasAccess(refreshSavedQueries, removed));
            }

            @Override
            public void updatedAsync(final Entity old, Entity current) {
              if (EntityOperations.hasChanges((TransientEntity) old, "name")) {
                forEachTemplate(whereHasAccess(refreshSavedQueries, current));
              }
            }

            @Override
            public void updatedSync(final Entity old, Entity current) {
              if (EntityOperations.hasChanges((TransientEntity) old, "name")) {
                forCurrentTemplate(whereHasAccess(refreshSavedQueries, current));
              }
            }
          });

          // A sharing setting links a watch folder to a user group, so adding, removing or
          // regrouping it changes which users see that folder; sync handlers pass current=true and
          // every=false, async handlers the reverse.
          EventsMultiplexer.getInstance().addListener("SharingSetting", new EntityAdapter<Entity>() {
            @Override
            public void addedAsync(Entity added) {
              // With no previous setting, wasVisible is false, so only users now in the setting's
              // group are refreshed.
              shared(AssociationSemantics.getToOne(added, "watchFolder"), null, added, false, true);
            }

            @Override
            public void addedSync(Entity added) {
              shared(AssociationSemantics.getToOne(added, "watchFolder"), null, added, true, false);
            }

            @Override
            public void removedSyncBeforeFlush(Entity removed) {
              // Removal passes no current setting, so isVisible is false and only users who were
              // in the old group are refreshed, in this panel and all others.
              shared(AssociationSemantics.getToOne(removed, "watchFolder"), removed, null, true, true);
            }

            @Override
            public void updatedAsync(Entity old, Entity current) {
              // Only a change of group alters visibility; other field changes are ignored.
              if (EntityOperations.hasChanges((TransientEntity) old, "userGroup")) {
                shared(AssociationSemantics.getToOne(current, "watchFolder"), old, current, false, true);
              }
            }

            @Override
            public void updatedSync(Entity old, Entity current) {
              if (EntityOperations.hasChanges((TransientEntity) old, "userGroup")) {
                shared(AssociationSemantics.getToOne(current, "watchFolder"), old, current, true, false);
              }
            }

            // Chooses the callback by the folder's type; a folder that is neither an IssueTag nor
            // a SavedQuery leaves process null and nothing is refreshed.
            private void shared(final Entity watchFolder, final Entity prevSetting, final Entity currSetting, final boolean current, final boolean every) {
              _FunctionTypes._void_P2_E0<? super TemplateComponent, ? super Entity> process = null;
              if (DnqUtils._instanceOf(watchFolder, "IssueTag")) {
                process = refreshTags;
              } else if (DnqUtils._instanceOf(watchFolder, "SavedQuery")) {
                process = refreshSavedQueries;
              }

              if (process != null) {
                if (current) {
                  forCurrentTemplate(whereSharingChanged(process, watchFolder, prevSetting, currSetting));
                }

                if (every) {
                  forEachTemplate(whereSharingChanged(process, watchFolder, prevSetting, currSetting));
                }
              }
            }
          });
        }
      }
    }

    // Runs on every call; registering a panel that is already present replaces its stored user
    // with the current resident.
    synchronized (SideBarUpdater.class) {
      MapSequence.fromMap(listeners).put(template, CurrentUserResidence.getResident());
    }
  }

  /**
   * Before the first addListener there is no map, so there is nothing to remove.
   */
  public static void removeListener(Searches_HtmlTemplateComponent temlpate) {
    if (listeners != null) {
      synchronized (SideBarUpdater.class) {
        MapSequence.fromMap(listeners).removeKey(temlpate);
      }
    }
  }

  /**
   * Walks from the window manager to the request's window id, its action controller and root
   * component, and only when the root's class is exactly Issues_RootHtmlTemplateComponent follows
   * child "sb" then child "s"; any missing step yields null.
   */
  private static Searches_HtmlTemplateComponent getCurrentTemplate() {
    Searches_HtmlTemplateComponent template = null;
    WindowManager manager = WindowManager.getWindowManager();
    if (manager != null) {
      String windowId = manager.getRequestWindowId();
      if (windowId != null) {
        final ActionController actionController = WindowManager.getWindowManager().getActionController(windowId);
        if (actionController instanceof TemplateActionController) {
          final TemplateActionController controller = (TemplateActionController) actionController;
          final TemplateComponent rootComponent = controller.getRootTemplateComponent(true);
          if (rootComponent.getClass().equals(Issues_RootHtmlTemplateComponent.class)) {
            Issues_RootHtmlTemplateComponent issues = (Issues_RootHtmlTemplateComponent) rootComponent;
            template = (Searches_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents((Sidebars_HtmlTemplateComponent) TemplateComponent.getChildrenTemplateComponents(issues).get("sb")).get("s");
          }
        }
      }
    }

    return template;
  }

  /**
   * Copies the registered panels other than the current one while holding the lock, then invokes
   * the callback on the copy with the lock released, so callbacks that render or check access
   * never hold the class lock and concurrent add or remove cannot disturb the iteration; with no
   * current panel every registered panel is included.
   */
  private static void forEachTemplate(_FunctionTypes._void_P2_E0<? super TemplateComponent, ? super Entity> process) {
    Searches_HtmlTemplateComponent currentTemplate = getCurrentTemplate();
    Map<Searches_HtmlTemplateComponent, Entity> copy = MapSequence.fromMap(new HashMap<Searches_HtmlTemplateComponent, Entity>());
    synchronized (SideBarUpdater.class) {
      for (Searches_HtmlTemplateComponent template : SetSequence.fromSet(MapSequence.fromMap(listeners).keySet())) {
        if (template != currentTemplate) {
          MapSequence.fromMap(copy).put(template, MapSequence.fromMap(listeners).get(template));
        }
      }
    }

    for (Searches_HtmlTemplateComponent template : SetSequence.fromSet(MapSequence.fromMap(copy).keySet())) {
      process.invoke(template, MapSequence.fromMap(copy).get(template));
    }
  }

  /**
   * Acts only when the current request's panel is registered; an issues page whose panel was never
   * added, or was removed, gets no refresh because its user lookup returns null.
   */
  private static void forCurrentTemplate(_FunctionTypes._void_P2_E0<? super TemplateComponent, ? super Entity> process) {
    Searches_HtmlTemplateComponent currentTemplate = getCurrentTemplate();
    if (currentTemplate != null) {
      Entity user = null;
      synchronized (SideBarUpdater.class) {
        user = MapSequence.fromMap(listeners).get(currentTemplate);
      }
      if (!(EntityOperations.equals(user, null))) {
        process.invoke(currentTemplate, user);
      }
    }
  }

  /**
   * Wraps a callback so it runs only for panels whose user has READ access to the folder,
   * evaluated per panel when the wrapper is invoked.
   */
  private static _FunctionTypes._void_P2_E0<? super TemplateComponent, ? super Entity> whereHasAccess(final _FunctionTypes._void_P2_E0<? super TemplateComponent, ? super Entity> process, final Entity watchFolder) {
    return new _FunctionTypes._void_P2_E0<TemplateComponent, Entity>() {
      public void invoke(TemplateComponent template, Entity user) {
        if (((WatchFolderImpl) DnqUtils.getPersistentClassInstance(watchFolder, "WatchFolder")).isAccessible(OperationImpl.READ, user, watchFolder)) {
          process.invoke(template, user);
        }
      }
    };
  }

  /**
   * Wraps a callback so it runs only for non-owner users whose visibility of the folder flips.
   * Example: a setting moved from group A to group B; a user in A only has wasVisible true and
   * isVisible false, so the panel refreshes, while a user in both groups gets true and true and is
   * skipped.
   */
  private static _FunctionTypes._void_P2_E0<? super TemplateComponent, ? super Entity> whereSharingChanged(final _FunctionTypes._void_P2_E0<? super TemplateComponent, ? super Entity> process, final Entity watchFolder, final Entity prev, final Entity curr) {
    return new _FunctionTypes._void_P2_E0<TemplateComponent, Entity>() {
      public void invoke(TemplateComponent template, Entity user) {
        if (!(EntityOperations.equals(user, ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(watchFolder, "WatchFolder")).getOwner(watchFolder)))) {
          // A null previous or current setting counts as not visible, which is how the add and
          // remove cases reach this same comparison.
          boolean wasVisible = !(EntityOperations.equals(prev, null)) && ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).isInGroup(AssociationSemantics.getToOne(prev, "userGroup"), user);
          boolean isVisible = !(EntityOperations.equals(curr, null)) && ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).isInGroup(AssociationSemantics.getToOne(curr, "userGroup"), user);
          if (wasVisible != isVisible) {
            process.invoke(template, user);
          }
        }
      }
    };
  }

  /**
   * Builds a callback that asks the panel's "counts" template variable for the folder's count
   * string, runs its command, and queues a script response that writes that string into the page
   * element whose id is the "ic" parameter string for the folder.
   */
  private static _FunctionTypes._void_P2_E0<? super TemplateComponent, ? super Entity> updateCount(final Entity folder) {
    return new _FunctionTypes._void_P2_E0<TemplateComponent, Entity>() {
      public void invoke(final TemplateComponent template, final Entity user) {
        final String counts = ((WatchFolderCounts) template.getTemplateVariables().get("counts")).count(folder);
        ((WatchFolderCounts) template.getTemplateVariables().get("counts")).executeCommand();

        template.addCommandResponse(ResponseFactory.getJsResponseFactory().getEvalResponse(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            // The script uses the jQuery selector function, so the jQuery dependency is declared
            // before the script text.
            LinkUtil.addScriptDependencies(builderContext, ListSequence.fromListAndArray(new ArrayList<String>(), "jetbrains.mps.webr.jquery.jquery"));

            builderContext.appendIndent();
            // The emitted line has the form $("#" + "<id>").text("<count>"); the count passes
            // through stringLiteral so that quotes in it cannot end the literal.
            builderContext.append("$(\"#\" + \"");
            builderContext.append(ParameterUtil.getParameterString("ic", new Object[]{folder}));
            builderContext.append("\").text(\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(counts));
            builderContext.append("\");");
            builderContext.appendNewLine();
          }
        }, false, template)));
      }
    };
  }
}
