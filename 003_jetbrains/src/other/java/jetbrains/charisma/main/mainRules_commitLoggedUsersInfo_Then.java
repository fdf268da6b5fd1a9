/*
 * Action of the commitLoggedUsersInfo rule: it ignores the facts and memory it is given and asks
 * the login tracker to commit asynchronously.
 */
package jetbrains.charisma.main;

public class mainRules_commitLoggedUsersInfo_Then implements jetbrains.mps.businessRules.runtime.Then {
  jetbrains.mps.businessRules.runtime.Rule _rule;

  public mainRules_commitLoggedUsersInfo_Then(jetbrains.mps.businessRules.runtime.Rule rule) {
    _rule = rule;
  }

  public void run(java.util.Map<String, Object> namedFacts, jetbrains.mps.businessRules.runtime.WorkingMemory workingMemory) {
    UserLoginTracker tracker = UserLoginTracker.getInstance();
    // With zero tracked users, no commit is started.
    if (tracker.userCount() > 0) {
      tracker.asyncCommit();
    }
  }

  public jetbrains.mps.businessRules.runtime.Rule getRule() {
    return _rule;
  }

}
