/*
 * On each scheduled run, clears the expiration messages held by the applicationMetaDataAux bean.
 * In test mode it does nothing.
 */
package jetbrains.charisma.persistent;

import java.util.Map;

import jetbrains.charisma.main.ConfigurationUtil;
import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.businessRules.runtime.Then;
import jetbrains.mps.businessRules.runtime.WorkingMemory;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class AdministrativeTasks_ExpirationCheckCache_Then implements Then {
  Rule rule;

  public AdministrativeTasks_ExpirationCheckCache_Then(Rule rule) {
    this.rule = rule;
  }

  public void run(Map<String, Object> namedFacts, WorkingMemory workingMemory) {
    // Test mode skips the bean lookup entirely, so the bean need not exist in tests.
    if (!(ConfigurationUtil.isTestMode())) {
      ((ApplicationMetaDataAux) ServiceLocator.getBean("applicationMetaDataAux")).clearExpirationMessages();
    }
  }

  public Rule getRule() {
    return rule;
  }
}
