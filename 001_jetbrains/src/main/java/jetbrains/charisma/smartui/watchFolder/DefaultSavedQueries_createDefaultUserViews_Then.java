/*
 * Runs for each newly added user. It makes sure the three default searches exist under the root
 * user's search request and are shared with all users, then creates or reuses the new user's watch
 * rules on them with different notification flags.
 */
package jetbrains.charisma.smartui.watchFolder;

import java.util.Map;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.service.UserService;
import jetbrains.charisma.smartui.persistent.SearchRequestImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.businessRules.runtime.Then;
import jetbrains.mps.businessRules.runtime.WorkingMemory;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class DefaultSavedQueries_createDefaultUserViews_Then implements Then {
  Rule rule;
  
  public DefaultSavedQueries_createDefaultUserViews_Then(Rule rule) {
    this.rule = rule;
  }
  
  public void run(Map<String, Object> namedFacts, WorkingMemory workingMemory) {
    // Owning the defaults under the root user's request lets every new user reuse the same three
    // shared searches instead of getting private copies.
    Entity rootSearchRequest = SearchRequestImpl.getSearchRequest(((UserService) ServiceLocator.getBean("userService")).getRoot());
    // Query texts are built in the application locale, matching the keys that
    // getDefaultSavedSearchesQueriesMapping uses for translation.
    Entity byMe = DefaultSavedQueriesContainer.createExplicitQueryByLocalizationIds(rootSearchRequest, "youtrack.savedsearch.reported_by_me.name", DefaultSavedQueriesContainer.getReportedByMeInLocale(ApplicationMetaDataImpl.getLocale()));
    Entity forMe = DefaultSavedQueriesContainer.createExplicitQueryByLocalizationIds(rootSearchRequest, "youtrack.savedsearch.assigned_to_me.name", DefaultSavedQueriesContainer.getAssignedToMeInLocale(ApplicationMetaDataImpl.getLocale()));
    Entity commentedByMe = DefaultSavedQueriesContainer.createExplicitQueryByLocalizationIds(rootSearchRequest, "youtrack.savedsearch.commented_by_me.name", DefaultSavedQueriesContainer.getCommentedByMeInLocale(ApplicationMetaDataImpl.getLocale()));
    // Reported-by-me gets the full setWatch set: comment, resolve, update, vote and pinned.
    DefaultSavedQueriesContainer.setWatch(WatchRuleImpl.getOrCreate(DnqUtils.cast(namedFacts.get("u"), "User"), byMe));
    Entity forMeRule = WatchRuleImpl.getOrCreate(DnqUtils.cast(namedFacts.get("u"), "User"), forMe);
    // Assigned-to-me gets the setWatch set plus new-issue notification.
    DefaultSavedQueriesContainer.setWatch(forMeRule);
    ((WatchRuleImpl) DnqUtils.getPersistentClassInstance(forMeRule, "WatchRule")).set(RuleType.NOTIFY_ON_NEW_ISSUE, true, forMeRule);
    // Commented-by-me gets only comment-post notification and pinning.
    Entity commentedByMeRule = WatchRuleImpl.getOrCreate(DnqUtils.cast(namedFacts.get("u"), "User"), commentedByMe);
    ((WatchRuleImpl) DnqUtils.getPersistentClassInstance(commentedByMeRule, "WatchRule")).set(RuleType.NOTIFY_ON_COMMENT_POST, true, commentedByMeRule);
    ((WatchRuleImpl) DnqUtils.getPersistentClassInstance(commentedByMeRule, "WatchRule")).set(RuleType.PINNED, true, commentedByMeRule);
  }
  
  public Rule getRule() {
    return rule;
  }
}
