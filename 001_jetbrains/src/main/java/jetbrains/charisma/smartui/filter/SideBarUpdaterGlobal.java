/*
 * Its constructor registers one EntityAdapter with the EventsMultiplexer for every entity type in
 * FOLDER_TYPES. Each synchronous callback hands REFRESH to the SideBarUpdater for the current
 * template, and each asynchronous callback hands it to the updater for every template, so both
 * paths end in the same refresh command.
 */
package jetbrains.charisma.smartui.filter;

import jetbrains.charisma.smartui.watchFolder.Searches_HtmlTemplateComponent;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.component.HtmlTemplate;
import jetbrains.mps.webr.runtime.templateComponent.Widget;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;

/**
 * Refreshes the open search sidebars when a project, tag or saved search is added, changed or
 * removed: the sidebar of the request that made the change at once, the others afterwards.
 * Created once at start (bean "sideBarUpdaterGlobal").
 */
public class SideBarUpdaterGlobal {
  /**
   * Entity type names the listener is registered under; a type added here gets the same six
   * callbacks.
   */
  private static final String[] FOLDER_TYPES = {"Project", "IssueTag", "SavedQuery"};

  public SideBarUpdaterGlobal() {
    EntityAdapter<Entity> listener = new EntityAdapter<Entity>() {
      public void addedSync(Entity added) {
        refreshCurrent();
      }

      public void updatedSync(Entity old, Entity current) {
        refreshCurrent();
      }

      public void removedSync(Entity removed) {
        refreshCurrent();
      }

      public void addedAsync(Entity added) {
        refreshOthers();
      }

      public void updatedAsync(Entity old, Entity current) {
        refreshOthers();
      }

      public void removedAsync(Entity removed) {
        refreshOthers();
      }
    };
    for (String type : FOLDER_TYPES) {
      EventsMultiplexer.getInstance().addListener(type, listener);
    }
  }

  /**
   * The updater bean is looked up on every call rather than kept, so each event works with
   * whatever ServiceLocator returns at that time.
   */
  private static SideBarUpdater getUpdater() {
    return (SideBarUpdater) ServiceLocator.getBean("sideBarUpdater");
  }

  /**
   * The user argument is ignored; the template alone decides what is refreshed, by queuing its own
   * refresh as a command response.
   */
  private static final _FunctionTypes._void_P2_E0<Searches_HtmlTemplateComponent, Entity> REFRESH = new _FunctionTypes._void_P2_E0<Searches_HtmlTemplateComponent, Entity>() {
    public void invoke(Searches_HtmlTemplateComponent template, Entity user) {
      Widget.addCommandResponseSafe(template, HtmlTemplate.refresh(template));
    }
  };

  private static void refreshCurrent() {
    getUpdater().forCurrentTemplate(REFRESH);
  }

  private static void refreshOthers() {
    getUpdater().forEachTemplate(REFRESH);
  }
}
