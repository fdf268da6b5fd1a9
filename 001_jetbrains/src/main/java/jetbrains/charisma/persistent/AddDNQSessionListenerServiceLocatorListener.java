/*
 * Once the service locator has finished initialising, attaches five listeners taken from it to the
 * transientEntityStore bean. They are, in order, the business-rule store listener, the workflow,
 * auto-watch and event issue listeners, and the user-permissions cache invalidation listener.
 */
package jetbrains.charisma.persistent;

import jetbrains.charisma.event.EventIssueListener;
import jetbrains.charisma.persistence.user.UserPermissionsCacheInvalidationListener;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.mps.businessRules.runtime.dnqIntegration.TransientStoreSessionListenerImpl;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.springframework.configuration.runtime.ServiceLocatorAdapter;
import jetbrains.youtrack.workflow.ext.WorkflowIssueListener;

public class AddDNQSessionListenerServiceLocatorListener extends ServiceLocatorAdapter {

  /**
   * This runs after initialisation so that every bean looked up here already exists. Each
   * addListener call fetches the store again by name. Listeners are added in the order written.
   */
  public void onAfterInit() {
    ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).addListener(
        ((TransientStoreSessionListenerImpl) ServiceLocator.getBean("businessRuleTransientSessionStoreListener"))
    );
    // workflow issue listener
    ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).addListener(
        ((WorkflowIssueListener) ServiceLocator.getBean("workflowIssueListener"))
    );
    // auto watch issue listener
    ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).addListener(
        ((AutoWatchIssueListener) ServiceLocator.getBean("autowatchIssueListener"))
    );
    // event issue listener
    ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).addListener(
        ((EventIssueListener) ServiceLocator.getBean("eventIssueListener"))
    );
    ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).addListener(
        ((UserPermissionsCacheInvalidationListener) ServiceLocator.getBean("userPermissionsCacheInvalidateListener"))
    );

  }
}
