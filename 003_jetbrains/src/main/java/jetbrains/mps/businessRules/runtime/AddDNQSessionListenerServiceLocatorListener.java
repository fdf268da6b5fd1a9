/*
 * Runs after the service locator initializes and wires the rule engine into the application. When
 * a transientEntityStore bean exists, it installs a transactional executor, registers a session
 * listener that feeds the rule engine, and refreshes the custom schedule literals. In every case
 * it then starts the Quartz scheduler.
 */
package jetbrains.mps.businessRules.runtime;

import jetbrains.exodus.database.TransientEntityStore;

import jetbrains.mps.businessRules.runtime.cron.CustomScheduleLiteralContainer;
import jetbrains.mps.businessRules.runtime.dnqIntegration.TransientStoreSessionListenerImpl;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.springframework.configuration.runtime.ServiceLocatorAdapter;

import org.quartz.Scheduler;

public class AddDNQSessionListenerServiceLocatorListener extends ServiceLocatorAdapter {
  public AddDNQSessionListenerServiceLocatorListener() {
  }

  public void onAfterInit() {
    // The store bean is optional, and its presence decides whether the DNQ integration below is
    // set up at all.
    TransientEntityStore transientEntityStore = (TransientEntityStore) ServiceLocator.getOptionalBean("transientEntityStore");
    if (transientEntityStore != null) {
      ((RuleEngine) ServiceLocator.getBean("ruleEngine")).setExecutor(new TransactionalExecutor());
      ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).addListener(new TransientStoreSessionListenerImpl((RuleEngine) ServiceLocator.getBean("ruleEngine")));
      ((CustomScheduleLiteralContainer) ServiceLocator.getBean("customScheduleLiteralContainer")).updateAllLiterals();
    }
    // The scheduler starts whether or not the store exists.
    try {
      ((Scheduler) ServiceLocator.getBean("quartzScheduler")).start();
    } catch (Exception e) {
      // Checked exceptions from start are wrapped, so onAfterInit itself throws nothing checked.
      throw new RuntimeException(e);
    }
  }
}
