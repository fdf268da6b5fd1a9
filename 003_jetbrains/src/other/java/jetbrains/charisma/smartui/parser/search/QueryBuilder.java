/*
 * Builds a search query string by collecting filter keywords from issue-related entities and
 * grouping them by the field they constrain. Each public append method turns one entity into an
 * IFilterField through the matching filter creator and the shared keyword bundle, then files it
 * under a PredefinedField group. The groups live in an insertion-ordered map of lists, so calls
 * can be chained and state builds up across calls. toQuery then starts from the parse of an empty
 * request and conjuncts every group in the order the groups were first used.
 */
package jetbrains.charisma.smartui.parser.search;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.KeyWordBundle;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.parser.filterCreator.BuildFilterCreator;
import jetbrains.charisma.smartui.parser.filterCreator.DateFilterCreator;
import jetbrains.charisma.smartui.parser.filterCreator.IFilterField;
import jetbrains.charisma.smartui.parser.filterCreator.IssueIdFilterCreator;
import jetbrains.charisma.smartui.parser.filterCreator.IssuePrioritiesFilterCreator;
import jetbrains.charisma.smartui.parser.filterCreator.IssueStateFilterCreator;
import jetbrains.charisma.smartui.parser.filterCreator.IssueTypeFilterCreator;
import jetbrains.charisma.smartui.parser.filterCreator.MyIssuesFilterCreator;
import jetbrains.charisma.smartui.parser.filterCreator.NextBuildFilterCreator;
import jetbrains.charisma.smartui.parser.filterCreator.NoVersionFilterCreator;
import jetbrains.charisma.smartui.parser.filterCreator.ProjectFilterCreator;
import jetbrains.charisma.smartui.parser.filterCreator.ProjectSubsystemFilterCreator;
import jetbrains.charisma.smartui.parser.filterCreator.SavedQueryFilterCreator;
import jetbrains.charisma.smartui.parser.filterCreator.TagFilterCreator;
import jetbrains.charisma.smartui.parser.filterCreator.UnassignedFilterCreator;
import jetbrains.charisma.smartui.parser.filterCreator.UserFilterCreator;
import jetbrains.charisma.smartui.parser.filterCreator.VersionFilterCreator;
import jetbrains.charisma.smartui.parser.searchRequest.IssueSearchRequest;
import jetbrains.charisma.smartui.parser.searchRequest.ParseResult;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.mps.internal.collections.runtime.IMapping;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class QueryBuilder {
  /**
   * Groups keep the order of their first append because the map is a LinkedHashMap, and toQuery
   * emits them in that order. Each list keeps every keyword appended for its group, duplicates
   * included, and nothing here ever clears the map.
   */
  private Map<BaseField, List<IFilterField>> currentState = MapSequence.fromMap(new LinkedHashMap<BaseField, List<IFilterField>>());
  /**
   * The bundle every filter creator uses to look up the keyword for an entity.
   */
  private KeyWordBundle keyWordBundle;

  public QueryBuilder() {
    // Takes the bundle from the Spring ServiceLocator bean named "keyWordBundle", so the bean must
    // be registered before this constructor runs.
    this((KeyWordBundle) ServiceLocator.getBean("keyWordBundle"));
  }

  public QueryBuilder(KeyWordBundle keyWordBundle) {
    this.keyWordBundle = keyWordBundle;
  }

  /**
   * A version that EntityOperations reports equal to null is not dropped. It falls back to the
   * NoVersionFilterCreator keyword, so the AFFECTS group still gets an entry.
   */
  public QueryBuilder appendAffectedVersion(Entity version) {
    IFilterField filterField = (!((EntityOperations.equals(version, null))) ? VersionFilterCreator.findKeyWord(keyWordBundle, version) : NoVersionFilterCreator.findKeyWord(keyWordBundle));
    append(PredefinedField.AFFECTS, filterField);
    return this;
  }

  public QueryBuilder appendFixVersion(Entity version) {
    IFilterField filterField = (!((EntityOperations.equals(version, null))) ? VersionFilterCreator.findKeyWord(keyWordBundle, version) : NoVersionFilterCreator.findKeyWord(keyWordBundle));
    append(PredefinedField.FIXEDIN, filterField);
    return this;
  }

  /**
   * A null build falls back to the NextBuildFilterCreator keyword instead of a build-specific one.
   */
  public QueryBuilder appendFixBuild(Entity build) {
    IFilterField filterField = (!((EntityOperations.equals(build, null))) ? BuildFilterCreator.findKeyWord(keyWordBundle, build) : NextBuildFilterCreator.findKeyWord(keyWordBundle));
    append(PredefinedField.FIXEDIN_BUILD, filterField);
    return this;
  }

  /**
   * A null user maps to the UnassignedFilterCreator keyword. appendFor(u) and appendForMe() share
   * the FOR group, so calling both leaves two entries in that list.
   */
  public QueryBuilder appendFor(Entity user) {
    IFilterField filterField = (!((EntityOperations.equals(user, null))) ? UserFilterCreator.findKeyWord(keyWordBundle, user) : UnassignedFilterCreator.findKeyWord(keyWordBundle));
    append(PredefinedField.FOR, filterField);
    return this;
  }

  /**
   * Uses the same group as appendFor but without an entity: the keyword comes from
   * MyIssuesFilterCreator alone.
   */
  public QueryBuilder appendForMe() {
    IFilterField filterField = MyIssuesFilterCreator.findKeyWord(keyWordBundle);
    append(PredefinedField.FOR, filterField);
    return this;
  }

  /**
   * The same user-or-unassigned choice as appendFor, filed under the BY group.
   */
  public QueryBuilder appendBy(Entity user) {
    IFilterField filterField = (!((EntityOperations.equals(user, null))) ? UserFilterCreator.findKeyWord(keyWordBundle, user) : UnassignedFilterCreator.findKeyWord(keyWordBundle));
    append(PredefinedField.BY, filterField);
    return this;
  }

  public QueryBuilder appendByMe() {
    IFilterField filterField = MyIssuesFilterCreator.findKeyWord(keyWordBundle);
    append(PredefinedField.BY, filterField);
    return this;
  }

  /**
   * The same user-or-unassigned choice, filed under UPDATED_BY.
   */
  public QueryBuilder appendUpdatedBy(Entity user) {
    IFilterField filterField = (!((EntityOperations.equals(user, null))) ? UserFilterCreator.findKeyWord(keyWordBundle, user) : UnassignedFilterCreator.findKeyWord(keyWordBundle));
    append(PredefinedField.UPDATED_BY, filterField);
    return this;
  }

  public QueryBuilder appendUpdatedByMe() {
    IFilterField filterField = MyIssuesFilterCreator.findKeyWord(keyWordBundle);
    append(PredefinedField.UPDATED_BY, filterField);
    return this;
  }

  /**
   * The same user-or-unassigned choice, filed under COMMENTED_BY.
   */
  public QueryBuilder appendCommentedBy(Entity user) {
    IFilterField filterField = (!((EntityOperations.equals(user, null))) ? UserFilterCreator.findKeyWord(keyWordBundle, user) : UnassignedFilterCreator.findKeyWord(keyWordBundle));
    append(PredefinedField.COMMENTED_BY, filterField);
    return this;
  }

  public QueryBuilder appendCommentedByMe() {
    IFilterField filterField = MyIssuesFilterCreator.findKeyWord(keyWordBundle);
    append(PredefinedField.COMMENTED_BY, filterField);
    return this;
  }

  /**
   * The same user-or-unassigned choice, filed under VOTED_BY.
   */
  public QueryBuilder appendVoter(Entity user) {
    IFilterField filterField = (!((EntityOperations.equals(user, null))) ? UserFilterCreator.findKeyWord(keyWordBundle, user) : UnassignedFilterCreator.findKeyWord(keyWordBundle));
    append(PredefinedField.VOTED_BY, filterField);
    return this;
  }

  public QueryBuilder appendVotedByMe() {
    IFilterField filterField = MyIssuesFilterCreator.findKeyWord(keyWordBundle);
    append(PredefinedField.VOTED_BY, filterField);
    return this;
  }

  /**
   * The date-period methods have no null branch. The period goes straight to DateFilterCreator,
   * and if it returns null, append drops the call silently.
   */
  public QueryBuilder appendCreated(Entity datePeriod) {
    IFilterField filterField = DateFilterCreator.findKeyWord(keyWordBundle, datePeriod);
    append(PredefinedField.CREATED, filterField);
    return this;
  }

  public QueryBuilder appendUpdated(Entity datePeriod) {
    IFilterField filterField = DateFilterCreator.findKeyWord(keyWordBundle, datePeriod);
    append(PredefinedField.UPDATED, filterField);
    return this;
  }

  public QueryBuilder appendResolved(Entity datePeriod) {
    IFilterField filterField = DateFilterCreator.findKeyWord(keyWordBundle, datePeriod);
    append(PredefinedField.RESOLVED, filterField);
    return this;
  }

  public QueryBuilder appendCommented(Entity datePeriod) {
    IFilterField filterField = DateFilterCreator.findKeyWord(keyWordBundle, datePeriod);
    append(PredefinedField.COMMENTED, filterField);
    return this;
  }

  /**
   * As with the other entity lookups below, a null keyword from the creator means nothing is
   * recorded for the PROJECT group.
   */
  public QueryBuilder appendProject(Entity project) {
    IFilterField filterField = ProjectFilterCreator.findKeyWord(keyWordBundle, project);
    append(PredefinedField.PROJECT, filterField);
    return this;
  }

  public QueryBuilder appendSubsystem(Entity subsystem) {
    IFilterField filterField = ProjectSubsystemFilterCreator.findKeyWord(keyWordBundle, subsystem);
    append(PredefinedField.SUBSYSTEM, filterField);
    return this;
  }

  public QueryBuilder appendPriority(Entity priority) {
    IFilterField filterField = IssuePrioritiesFilterCreator.findKeyWord(keyWordBundle, priority);
    append(PredefinedField.PRIORITY, filterField);
    return this;
  }

  public QueryBuilder appendState(Entity state) {
    IFilterField filterField = IssueStateFilterCreator.findKeyWord(keyWordBundle, state);
    append(PredefinedField.STATE, filterField);
    return this;
  }

  public QueryBuilder appendType(Entity type) {
    IFilterField filterField = IssueTypeFilterCreator.findKeyWord(keyWordBundle, type);
    append(PredefinedField.TYPE, filterField);
    return this;
  }

  public QueryBuilder appendSavedQuery(Entity savedQuery) {
    IFilterField filterField = SavedQueryFilterCreator.findKeyWord(keyWordBundle, savedQuery);
    append(PredefinedField.SAVED_QUERY, filterField);
    return this;
  }

  public QueryBuilder appendTag(Entity issueTag) {
    IFilterField filterField = TagFilterCreator.findKeyWord(keyWordBundle, issueTag);
    append(PredefinedField.TAG, filterField);
    return this;
  }

  /**
   * The issue is resolved through IssueIdFilterCreator, but the keyword is filed under the LINKS
   * group rather than an id group.
   */
  public QueryBuilder appendLinks(Entity issue) {
    IFilterField filterField = IssueIdFilterCreator.findKeyWord(keyWordBundle, issue);
    append(PredefinedField.LINKS, filterField);
    return this;
  }

  /**
   * Reads the collected state without changing it, so calling toQuery again after more appends
   * includes the earlier entries.
   */
  public String toQuery() {
    Context context = new Context();
    // Parsing an empty string with a fresh Context gives a ParseResult to conjunct the groups
    // into.
    ParseResult parseResult = IssueSearchRequest.getInstance().parse("", context);
    // Example: appendState(a).appendState(b).appendProject(p) holds {STATE: [a, b], PROJECT: [p]}.
    // That gives two conjunct calls, STATE with [a, b] first and then PROJECT with [p], before
    // build renders the string.
    for (IMapping<BaseField, List<IFilterField>> pair : SetSequence.fromSet(MapSequence.fromMap(currentState).mappingsSet())) {
      parseResult.conjunct(pair.key(), pair.value());
    }
    return parseResult.build();
  }

  /**
   * Shared by every append method. It is the only writer to currentState and creates a group's
   * list lazily on first use.
   */
  private void append(BaseField filterGroup, IFilterField filterField) {
    // A null keyword, meaning the creator found no match, is ignored, so no empty group list is
    // ever created.
    if (filterField != null) {
      List<IFilterField> current = MapSequence.fromMap(currentState).get(filterGroup);
      if (current == null) {
        current = ListSequence.fromList(new ArrayList<IFilterField>());
        MapSequence.fromMap(currentState).put(filterGroup, current);
      }
      ListSequence.fromList(current).addElement(filterField);
    }
  }
}
