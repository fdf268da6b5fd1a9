/*
 * Acts as the action of the commitLoggedUsersInfo rule. It looks up the login tracker bean and,
 * when logins are queued, asks it to save them in the background.
 */
package jetbrains.charisma.main;

import java.util.Map;

import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.businessRules.runtime.Then;
import jetbrains.mps.businessRules.runtime.WorkingMemory;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class mainRules_commitLoggedUsersInfo_Then implements Then {
  Rule rule;

  public mainRules_commitLoggedUsersInfo_Then(Rule rule) {
    this.rule = rule;
  }

  public void run(Map<String, Object> namedFacts, WorkingMemory workingMemory) {
    UserLoginTracker userLoginTracker = (UserLoginTracker) ServiceLocator.getBean("userLoginTracker");
    // Skips the call when the queue is empty, so an idle period schedules no background task.
    if (userLoginTracker.userCount() > 0) {
      userLoginTracker.asyncCommit();
    }
  }

  public Rule getRule() {
    return rule;
  }
}
