/*
 * Helpers that set up default saved searches and their watch flags. createExplicitQuery looks up a
 * saved query across all projects by name and query text, saves a new one under the search request
 * sr if none is found, and shares the result with the all-users group.
 * createProjectLeadExplicitQuery does the same for one project with the query "#unassigned" and
 * clears the share group. setWatch and setCreateWatch switch on fixed sets of rule types on a
 * WatchRule.
 */
package jetbrains.charisma.smartui.watchFolder;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.UserGroupImpl;
import jetbrains.charisma.smartui.persistent.SearchRequestImpl;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class DefaultSavedQueriesContainer {
  /**
   * The constants come in display-name and query-text pairs, for example "Reported by me" with
   * "by: me". They are passed together to createExplicitQuery.
   */
  public static String REPORTED_BY_ME = "Reported by me";
  public static String REPORTED_BY_ME_QUERY = "by: me";
  public static String ASSIGNED_TO_ME = "Assigned to me";
  public static String ASSIGNED_TO_ME_QUERY = "for: me";
  public static String COMMENTED_BY_ME = "Commented by me";
  public static String COMMENTED_BY_ME_QUERY = "commenter: me";

  public static Entity createExplicitQuery(Entity sr, String name, String query) {
    Entity result = SavedQueryImpl.findSavedQueryForAllProjects(sr, name, query);
    // A null result means no matching saved query exists yet, so a new one is saved with no
    // project.
    if (EntityOperations.equals(result, null)) {
      result = ((SearchRequestImpl) DnqUtils.getPersistentClassInstance(sr, "SearchRequest")).save(name, null, query, sr);
    }
    ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(result, "WatchFolder")).setShareGroup(UserGroupImpl.getAllUsersGroup(), result);
    return result;
  }

  public static Entity createProjectLeadExplicitQuery(Entity sr, Entity project) {
    // For a project whose shortName is "ABC", the name becomes "New unassigned in ABC". The lookup
    // and the save both use that name together with the project.
    String name = "New unassigned in " + (String) PrimitiveAssociationSemantics.get(project, "shortName", String.class, null);
    String query = "#unassigned";
    Entity result = SavedQueryImpl.findSavedQueryForProject(sr, name, "#unassigned", project);
    if (EntityOperations.equals(result, null)) {
      result = ((SearchRequestImpl) DnqUtils.getPersistentClassInstance(sr, "SearchRequest")).save(name, project, "#unassigned", sr);
    }
    ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(result, "WatchFolder")).setShareGroup(null, result);
    return result;
  }

  /**
   * Turns on four notification types. Both helpers only set flags to true and never switch any
   * type off.
   */
  public static void setWatch(Entity rule) {
    ((WatchRuleImpl) DnqUtils.getPersistentClassInstance(rule, "WatchRule")).set(RuleType.NOTIFY_ON_COMMENT_POST, true, rule);
    ((WatchRuleImpl) DnqUtils.getPersistentClassInstance(rule, "WatchRule")).set(RuleType.NOTIFY_ON_ISSUE_RESOLVE, true, rule);
    ((WatchRuleImpl) DnqUtils.getPersistentClassInstance(rule, "WatchRule")).set(RuleType.NOTIFY_ON_ISSUE_UPDATE, true, rule);
    ((WatchRuleImpl) DnqUtils.getPersistentClassInstance(rule, "WatchRule")).set(RuleType.NOTIFY_ON_VOTE, true, rule);
  }

  public static void setCreateWatch(Entity rule) {
    ((WatchRuleImpl) DnqUtils.getPersistentClassInstance(rule, "WatchRule")).set(RuleType.NOTIFY_ON_NEW_ISSUE, true, rule);
    ((WatchRuleImpl) DnqUtils.getPersistentClassInstance(rule, "WatchRule")).set(RuleType.NOTIFY_ON_ISSUE_UPDATE, true, rule);
  }
}
