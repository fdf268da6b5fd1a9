/*
 * Creates or finds the default saved searches and sets watch flags on their watch rules, and
 * builds the localized query strings those searches use. Each query string is the first alias
 * marked as a filter for a predefined field, or the first comma-separated assignee alias, followed
 * by ": " and the localized "me" token. The two create methods look up an existing saved query by
 * name and query text before saving a new one, so repeated calls reuse a match. Every localized
 * string comes from the "localizer" bean in the service locator.
 */
package jetbrains.charisma.smartui.watchFolder;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.smartui.keyword.FieldAlias;
import jetbrains.charisma.smartui.keyword.PredefinedFieldAliasesHolder;
import jetbrains.charisma.smartui.persistent.SearchRequestImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class DefaultSavedQueriesContainer {
  
  /**
   * Looks up a match first so that a second call with the same name and query reuses the stored
   * entity. The share group is set to the all-users group after either branch, so a query that
   * already existed is also shared with all users.
   */
  public static Entity createExplicitQuery(final Entity sr, final String name, final String query) {
    Entity result = SavedQueryImpl.findSavedQuery(sr, name, query);
    if (EntityOperations.equals(result, null)) {
      result = ((SearchRequestImpl) DnqUtils.getPersistentClassInstance(sr, "SearchRequest")).save(name, query, sr);
    }
    ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(result, "WatchFolder")).setShareGroup(UserGroupImpl.getAllUsersGroup(), result);
    return result;
  }
  
  /**
   * The name is resolved with localizedMsg, which takes no locale argument, and is then treated
   * like any explicit name.
   */
  public static Entity createExplicitQueryByLocalizationIds(final Entity sr, final String namelocalizationId, final String query) {
    String name = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg(namelocalizationId);
    return createExplicitQuery(sr, name, query);
  }
  
  /**
   * Returns null when sr or undefinedAssignee is null, or when nothing matches and create is
   * false. The name comes from a template that takes the project short name.
   */
  public static Entity findProjectLeadExplicitQuery(final Entity sr, final String shortName, final String undefinedAssignee, boolean create) {
    Entity result = null;
    if (!(EntityOperations.equals(sr, null))) {
      if (undefinedAssignee != null) {
        String name = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("youtrack.savedsearch.unassigned_in_project_name", shortName);
        String query = getUnassignedInProjectQuery(shortName, undefinedAssignee);
        result = SavedQueryImpl.findSavedQuery(sr, name, query);
        // Only a newly saved query gets a null share group, unlike createExplicitQuery. A query
        // that was found keeps whatever share group it already had.
        if (EntityOperations.equals(result, null) && create) {
          result = ((SearchRequestImpl) DnqUtils.getPersistentClassInstance(sr, "SearchRequest")).save(name, query, sr);
          ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(result, "WatchFolder")).setShareGroup(null, result);
        }
      }
    }
    return result;
  }
  
  /**
   * Only switches these five flags on and never clears any flag, so calling it again or after
   * other flags were set leaves the rest unchanged.
   */
  public static void setWatch(final Entity rule) {
    ((WatchRuleImpl) DnqUtils.getPersistentClassInstance(rule, "WatchRule")).set(RuleType.NOTIFY_ON_COMMENT_POST, true, rule);
    ((WatchRuleImpl) DnqUtils.getPersistentClassInstance(rule, "WatchRule")).set(RuleType.NOTIFY_ON_ISSUE_RESOLVE, true, rule);
    ((WatchRuleImpl) DnqUtils.getPersistentClassInstance(rule, "WatchRule")).set(RuleType.NOTIFY_ON_ISSUE_UPDATE, true, rule);
    ((WatchRuleImpl) DnqUtils.getPersistentClassInstance(rule, "WatchRule")).set(RuleType.NOTIFY_ON_VOTE, true, rule);
    ((WatchRuleImpl) DnqUtils.getPersistentClassInstance(rule, "WatchRule")).set(RuleType.PINNED, true, rule);
  }
  
  /**
   * Switches on only the new-issue and issue-update flags.
   */
  public static void setCreateWatch(final Entity rule) {
    ((WatchRuleImpl) DnqUtils.getPersistentClassInstance(rule, "WatchRule")).set(RuleType.NOTIFY_ON_NEW_ISSUE, true, rule);
    ((WatchRuleImpl) DnqUtils.getPersistentClassInstance(rule, "WatchRule")).set(RuleType.NOTIFY_ON_ISSUE_UPDATE, true, rule);
  }
  
  /**
   * The first filter alias of the project field becomes template argument 0, the short name
   * argument 1, and the unassigned-value text argument 2.
   */
  public static String getUnassignedInProjectQuery(String projectShortName, String undefinedAssignee) {
    FieldAlias alias = Sequence.fromIterable(PredefinedFieldAliasesHolder.parse(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("predefined_field.project"))).findFirst(new IWhereFilter<FieldAlias>() {
      public boolean accept(FieldAlias it) {
        return it.isFilter();
      }
    });
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("youtrack.savedsearch.unassigned_in_project_query", alias.getAlias(), projectShortName, undefinedAssignee);
  }
  
  /**
   * Keys are the three default search names as localizedMsg renders them, and values are the same
   * message ids rendered in the given locale, in the order reported, assigned, commented. If two
   * names render to the same text, their keys collapse into one entry.
   */
  public static Map<String, String> getDefaultSavedSearchesNamesMapping(Locale locale) {
    return MapSequence.fromMapAndKeysArray(new HashMap<String, String>(), new String[]{((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("youtrack.savedsearch.reported_by_me.name"), ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("youtrack.savedsearch.assigned_to_me.name"), ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("youtrack.savedsearch.commented_by_me.name")}).withValues(((Localizer) ServiceLocator.getBean("localizer")).getMsgInLocale("youtrack.savedsearch.reported_by_me.name", locale), ((Localizer) ServiceLocator.getBean("localizer")).getMsgInLocale("youtrack.savedsearch.assigned_to_me.name", locale), ((Localizer) ServiceLocator.getBean("localizer")).getMsgInLocale("youtrack.savedsearch.commented_by_me.name", locale));
  }
  
  /**
   * Keys are built in the application locale, which is also the locale used when the default
   * searches are created, and values in the requested locale. The map therefore translates a
   * stored query text into the requested language.
   */
  public static Map<String, String> getDefaultSavedSearchesQueriesMapping(Locale locale) {
    return MapSequence.fromMapAndKeysArray(new HashMap<String, String>(), new String[]{getReportedByMeInLocale(ApplicationMetaDataImpl.getLocale()), getAssignedToMeInLocale(ApplicationMetaDataImpl.getLocale()), getCommentedByMeInLocale(ApplicationMetaDataImpl.getLocale())}).withValues(getReportedByMeInLocale(locale), getAssignedToMeInLocale(locale), getCommentedByMeInLocale(locale));
  }
  
  public static String getCommentedByMeInLocale(Locale locale) {
    FieldAlias alias = Sequence.fromIterable(PredefinedFieldAliasesHolder.parse(((Localizer) ServiceLocator.getBean("localizer")).getMsgInLocale("predefined_field.commented_by", locale))).findFirst(new IWhereFilter<FieldAlias>() {
      public boolean accept(FieldAlias it) {
        return it.isFilter();
      }
    });
    String commenter = alias.getAlias();
    return commenter + ": " + getMe(locale);
  }
  
  public static String getReportedByMeInLocale(Locale locale) {
    FieldAlias alias = Sequence.fromIterable(PredefinedFieldAliasesHolder.parse(((Localizer) ServiceLocator.getBean("localizer")).getMsgInLocale("predefined_field.by", locale))).findFirst(new IWhereFilter<FieldAlias>() {
      public boolean accept(FieldAlias it) {
        return it.isFilter();
      }
    });
    String by = alias.getAlias();
    return by + ": " + getMe(locale);
  }
  
  public static String getAssignedToMeInLocale(Locale locale) {
    // Takes the text before the first comma without trimming it; for an alias list "x,y" the query
    // becomes "x: " followed by the "me" token.
    String assignee = ((Localizer) ServiceLocator.getBean("localizer")).getMsgInLocale("youtrack.supplied_field.assignee.aliases", locale).split(",")[0];
    return assignee + ": " + getMe(locale);
  }
  
  private static String getMe(Locale locale) {
    return ((Localizer) ServiceLocator.getBean("localizer")).getMsgInLocale("youtrack.single_user_field_type.me", locale);
  }
}
