/*
 * Action of the saveIssueTrace rule. For the issue bound as "i", it takes the state before the
 * flush and records the old project together with the old numberInProject as an IssueKey in the
 * issue's "projectTrace". It skips this when a key for that project is already in the trace. After
 * adding a key it commits the session intermediately so the new key is stored.
 */
package jetbrains.charisma.persistent;

import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.businessRules.runtime.Then;
import jetbrains.mps.businessRules.runtime.WorkingMemory;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.exodus.query.StaticTypedIterableDecorator;
import jetbrains.exodus.query.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IssueRules_saveIssueTrace_Then implements Then {

  Rule rule;

  public IssueRules_saveIssueTrace_Then(Rule rule) {
    this.rule = rule;
  }

  public void run(Map<String, Object> namedFacts, WorkingMemory workingMemory) {
    // The previous version holds the issue as it was before the change. When there is none,
    // nothing is recorded.
    Entity prev = EntityOperations.getPreviousVersion(DnqUtils.cast(namedFacts.get("i"), "Issue"));
    if (!(EntityOperations.equals(prev, null))) {
      Entity project = AssociationSemantics.getToOne(prev, "project");
      // Looks only for any trace key that links to the old project. So an issue moved A to B, back
      // to A, then to B again gets a single key for A.
      boolean issueWasNotMovedEver = QueryOperations.isEmpty(new TreeKeepingEntityIterable(new StaticTypedIterableDecorator("IssueKey", AssociationSemantics.getToMany(DnqUtils.cast(namedFacts.get("i"), "Issue"), "projectTrace")), "IssueKey", new QueryTree.LinkEqual("project", project)));
      if (issueWasNotMovedEver) {
        // If the old version has no numberInProject, the key is built with null.
        DirectedAssociationSemantics.createToMany(DnqUtils.cast(namedFacts.get("i"), "Issue"), "projectTrace", IssueKeyImpl.constructor(project, (Long)PrimitiveAssociationSemantics.get(prev, "numberInProject", Long.class, null), null));
        DnqUtils.getCurrentTransientSession().intermediateCommit();
      }
    }
  }

  public Rule getRule() {
    return this.rule;
  }
}
