/*
 * Then part of createDefaultUserViews. It makes sure the three default saved queries exist under
 * the root user's search request. It then gets or creates a watch rule on each query for the user
 * matched under "u", and switches on notification types for each rule.
 */
package jetbrains.charisma.smartui.watchFolder;

import com.jetbrains.teamsys.database.Entity;

import java.util.Map;

import jetbrains.charisma.service.UserService;
import jetbrains.charisma.smartui.persistent.SearchRequestImpl;
import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.businessRules.runtime.Then;
import jetbrains.mps.businessRules.runtime.WorkingMemory;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class DefaultSavedQueries_createDefaultUserViews_Then implements Then {
  Rule rule;

  public DefaultSavedQueries_createDefaultUserViews_Then(Rule rule) {
    this.rule = rule;
  }

  public void run(Map<String, Object> namedFacts, WorkingMemory workingMemory) {
    // The root user is created if missing, and its search request is the parent under which the
    // default queries are found or saved.
    Entity rootSearchRequest = SearchRequestImpl.getSearchRequest(UserService.createRootIfNotExists());
    Entity byMe = DefaultSavedQueriesContainer.createExplicitQuery(rootSearchRequest, DefaultSavedQueriesContainer.REPORTED_BY_ME, DefaultSavedQueriesContainer.REPORTED_BY_ME_QUERY);
    Entity forMe = DefaultSavedQueriesContainer.createExplicitQuery(rootSearchRequest, DefaultSavedQueriesContainer.ASSIGNED_TO_ME, DefaultSavedQueriesContainer.ASSIGNED_TO_ME_QUERY);
    Entity commentedByMe = DefaultSavedQueriesContainer.createExplicitQuery(rootSearchRequest, DefaultSavedQueriesContainer.COMMENTED_BY_ME, DefaultSavedQueriesContainer.COMMENTED_BY_ME_QUERY);
    {
      // "Reported by me" gets the four types from setWatch. "Assigned to me" gets those four plus
      // NOTIFY_ON_NEW_ISSUE. "Commented by me" gets only NOTIFY_ON_COMMENT_POST.
      DefaultSavedQueriesContainer.setWatch(WatchRuleImpl.getOrCreate(DnqUtils.cast(namedFacts.get("u"), "User"), byMe));
      Entity forMeRule = WatchRuleImpl.getOrCreate(DnqUtils.cast(namedFacts.get("u"), "User"), forMe);
      DefaultSavedQueriesContainer.setWatch(forMeRule);
      ((WatchRuleImpl) DnqUtils.getPersistentClassInstance(forMeRule, "WatchRule")).set(RuleType.NOTIFY_ON_NEW_ISSUE, true, forMeRule);
      Entity commentedByMeRule = WatchRuleImpl.getOrCreate(DnqUtils.cast(namedFacts.get("u"), "User"), commentedByMe);
      ((WatchRuleImpl) DnqUtils.getPersistentClassInstance(commentedByMeRule, "WatchRule")).set(RuleType.NOTIFY_ON_COMMENT_POST, true, commentedByMeRule);
    }
    // The queries and rules created above are committed through the current transient session with
    // intermediateCommit once all three rules are set.
    DnqUtils.getCurrentTransientSession().intermediateCommit();
  }

  public Rule getRule() {
    return rule;
  }
}
