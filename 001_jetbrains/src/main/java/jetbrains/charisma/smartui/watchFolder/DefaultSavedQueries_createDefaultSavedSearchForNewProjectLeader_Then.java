/*
 * Runs for a project matched as new or as having a changed leader. It finds or creates the
 * leader's unassigned-in-project search and makes sure the leader gets a watch rule on it for new
 * issues.
 */
package jetbrains.charisma.smartui.watchFolder;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.service.IssueAssigneeService;
import jetbrains.charisma.smartui.persistent.SearchRequestImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.businessRules.runtime.Then;
import jetbrains.mps.businessRules.runtime.WorkingMemory;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class DefaultSavedQueries_createDefaultSavedSearchForNewProjectLeader_Then implements Then {
  Rule rule;
  
  public DefaultSavedQueries_createDefaultSavedSearchForNewProjectLeader_Then(Rule rule) {
    this.rule = rule;
  }
  
  public void run(Map<String, Object> namedFacts, WorkingMemory workingMemory) {
    // Passes the leader's search request, the project short name, and the nullValueText of the
    // project's assignee field, with create set to true. A null nullValueText makes the lookup
    // return null, so no watch rule is touched.
    Entity unassigned = DefaultSavedQueriesContainer.findProjectLeadExplicitQuery(SearchRequestImpl.getSearchRequest(AssociationSemantics.getToOne(DnqUtils.cast(namedFacts.get("project"), "Project"), "leader")), ((String) (PrimitiveAssociationSemantics.get(DnqUtils.cast(namedFacts.get("project"), "Project"), "shortName", String.class, null))), ((String) (PrimitiveAssociationSemantics.get(IssueAssigneeService.getAssigneeField(DnqUtils.cast(namedFacts.get("project"), "Project")), "nullValueText", String.class, null))), true);
    if (!(EntityOperations.equals(unassigned, null))) {
      // getOrCreate is keyed by the leader and the query. Only the new-issue flag is switched on
      // here, and any flags already set on an existing rule stay as they are.
      Entity unassignedRule = WatchRuleImpl.getOrCreate(AssociationSemantics.getToOne(DnqUtils.cast(namedFacts.get("project"), "Project"), "leader"), unassigned);
      ((WatchRuleImpl) DnqUtils.getPersistentClassInstance(unassignedRule, "WatchRule")).set(RuleType.NOTIFY_ON_NEW_ISSUE, true, unassignedRule);
    }
  }
  
  public Rule getRule() {
    return rule;
  }
}
