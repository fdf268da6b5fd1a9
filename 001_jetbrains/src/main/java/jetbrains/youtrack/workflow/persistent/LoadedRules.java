/*
 * Spring bean that, as soon as it is constructed, subscribes to entity change events and forwards
 * them to the loadedRulesLocal bean's caches. A WorkflowRule whose script changes is unloaded and
 * reloaded, with rule listeners told of both steps; any WorkflowRule add, update or removal also
 * clears the per-project caches. Changes to projects, project custom fields, field prototypes,
 * fields, user groups and link prototypes, plus user additions, removals and login changes, clear
 * only the rule-applicability cache. A change to a project's archived flag is passed to each
 * loaded rule. destroy unregisters each listener from each entity type it was added to.
 */
package jetbrains.youtrack.workflow.persistent;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;

import org.springframework.beans.factory.DisposableBean;

public class LoadedRules implements DisposableBean {

  /**
   * All listeners are kept in fields so destroy can remove the exact instances that were
   * registered.
   */
  private EntityAdapter<Entity> rulesListener;
  private EntityAdapter<Entity> invalidateRulesListener;
  private EntityAdapter invalidateApplicableRulesCommonListener;
  private EntityAdapter<Entity> invalidateApplicableRulesUserListener;
  private EntityAdapter<Entity> archivedProjectsListener;

  /**
   * Registration happens in the constructor, so events are routed from creation until destroy.
   */
  private LoadedRules() {
    installListeners();
  }

  private void installListeners() {
    // The loadedRulesLocal bean is looked up on every event rather than held in a field.
    rulesListener = new EntityAdapter<Entity>() {
      public void addedSync(Entity added) {
        ((LoadedRulesLocal) ServiceLocator.getBean("loadedRulesLocal")).addedSync(added);
      }

      // Only a change to the script reloads the rule; other edits keep the cached Rule. The order
      // matters: removedSync first drops the cached entry by entity id, so the following addedSync
      // misses the cache and loads the rule from the new script, whereas adding first would get
      // the stale cached Rule back.
      public void updatedSync(Entity old, Entity current) {
        if (EntityOperations.hasChanges((TransientEntity) old, "script")) {
          removedSync(old);
          addedSync(current);
        }
      }

      public void removedSync(Entity removed) {
        ((LoadedRulesLocal) ServiceLocator.getBean("loadedRulesLocal")).removedSync(removed);
      }
    };
    EventsMultiplexer.getInstance().addListener("WorkflowRule", rulesListener);

    // Any WorkflowRule change, whether or not it touches the script, clears the state-machine,
    // action-rule and applicability caches, since any of them may depend on the rule's projects or
    // content.
    invalidateRulesListener = new EntityAdapter<Entity>() {

      @Override
      public void removedSync(Entity removed) {
        ((LoadedRulesLocal) ServiceLocator.getBean("loadedRulesLocal")).clear();
      }

      @Override
      public void updatedSync(Entity old, Entity current) {
        ((LoadedRulesLocal) ServiceLocator.getBean("loadedRulesLocal")).clear();
      }

      @Override
      public void addedSync(Entity added) {
        ((LoadedRulesLocal) ServiceLocator.getBean("loadedRulesLocal")).clear();
      }
    };
    EventsMultiplexer.getInstance().addListener("WorkflowRule", invalidateRulesListener);


    // One instance serves all six entity types registered below, and any add, update or removal of
    // such an entity drops the whole applicability cache.
    invalidateApplicableRulesCommonListener = new EntityAdapter<Entity>() {
      public void addedSync(Entity added) {
        ((LoadedRulesLocal) ServiceLocator.getBean("loadedRulesLocal")).clearRuleIsApplicable();
      }

      public void removedSync(Entity removed) {
        ((LoadedRulesLocal) ServiceLocator.getBean("loadedRulesLocal")).clearRuleIsApplicable();
      }

      public void updatedSync(Entity old, Entity current) {
        ((LoadedRulesLocal) ServiceLocator.getBean("loadedRulesLocal")).clearRuleIsApplicable();
      }
    };
    // Because the same instance is added under six types, destroy has to remove it from each of
    // them.
    EventsMultiplexer.getInstance().addListener("Project", invalidateApplicableRulesCommonListener);
    EventsMultiplexer.getInstance().addListener("ProjectCustomField", invalidateApplicableRulesCommonListener);
    EventsMultiplexer.getInstance().addListener("CustomFieldPrototype", invalidateApplicableRulesCommonListener);
    EventsMultiplexer.getInstance().addListener("Field", invalidateApplicableRulesCommonListener);
    EventsMultiplexer.getInstance().addListener("UserGroup", invalidateApplicableRulesCommonListener);
    EventsMultiplexer.getInstance().addListener("IssueLinkPrototype", invalidateApplicableRulesCommonListener);


    // Unlike the common listener, user updates only invalidate when the login changes; other user
    // edits keep cached applicability.
    invalidateApplicableRulesUserListener = new EntityAdapter<Entity>() {
      public void addedSync(Entity added) {
        ((LoadedRulesLocal) ServiceLocator.getBean("loadedRulesLocal")).clearRuleIsApplicable();
      }

      public void removedSync(Entity removed) {
        ((LoadedRulesLocal) ServiceLocator.getBean("loadedRulesLocal")).clearRuleIsApplicable();
      }

      public void updatedSync(Entity old, Entity current) {
        if (EntityOperations.hasChanges((TransientEntity) old, "login")) {
          ((LoadedRulesLocal) ServiceLocator.getBean("loadedRulesLocal")).clearRuleIsApplicable();
        }
      }
    };
    EventsMultiplexer.getInstance().addListener("User", invalidateApplicableRulesUserListener);

    // The archived flag is read from the old snapshot's changes, and the current project is what
    // each loaded rule receives.
    archivedProjectsListener = new EntityAdapter<Entity>() {
      public void updatedSync(Entity old, Entity current) {
        if (EntityOperations.hasChanges((TransientEntity) old, "archived")) {
          ((LoadedRulesLocal) ServiceLocator.getBean("loadedRulesLocal")).handleArchivedProjectStateChange(current);
        }
      }
    };
    EventsMultiplexer.getInstance().addListener("Project", archivedProjectsListener);
  }

  /**
   * Mirrors installListeners: one removal per registration, including one per entity type for the
   * shared common listener.
   */
  public void destroy() {
    EventsMultiplexer.removeListenerSafe("WorkflowRule", invalidateRulesListener);
    EventsMultiplexer.removeListenerSafe("WorkflowRule", rulesListener);
    EventsMultiplexer.removeListenerSafe("Project", invalidateApplicableRulesCommonListener);
    EventsMultiplexer.removeListenerSafe("ProjectCustomField", invalidateApplicableRulesCommonListener);
    EventsMultiplexer.removeListenerSafe("CustomFieldPrototype", invalidateApplicableRulesCommonListener);
    EventsMultiplexer.removeListenerSafe("Field", invalidateApplicableRulesCommonListener);
    EventsMultiplexer.removeListenerSafe("UserGroup", invalidateApplicableRulesCommonListener);
    EventsMultiplexer.removeListenerSafe("IssueLinkPrototype", invalidateApplicableRulesCommonListener);
    EventsMultiplexer.removeListenerSafe("User", invalidateApplicableRulesUserListener);
    EventsMultiplexer.removeListenerSafe("Project", archivedProjectsListener);
  }
}
