/*
 * Acts for the newComment rule. The author of the matched comment "c" auto-watches the comment's
 * issue unless they are its reporter or assignee, and the change is committed at once.
 */
package jetbrains.charisma.persistent;

import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.businessRules.runtime.Then;
import jetbrains.mps.businessRules.runtime.WorkingMemory;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class AutoWatch_newComment_Then implements Then {

  Rule rule;

  public AutoWatch_newComment_Then(Rule rule) {
    this.rule = rule;
  }

  public Rule getRule() {
    return rule;
  }
  
  
  public void run(Map<String, Object> facts, WorkingMemory session) {
    Entity commentAuthor = AssociationSemantics.getToOne(DnqUtils.<Entity>cast(facts.get("c"), "IssueComment"), "author");
    // The issue is resolved through the getIssue method of the registered IssueComment handler, so
    // that handler decides which issue the comment belongs to.
    Entity issue = ((IssueCommentImpl) DnqUtils.getPersistentClassInstance(DnqUtils.<Entity>cast(facts.get("c"), "IssueComment"), "IssueComment")).getIssue(DnqUtils.<Entity>cast(facts.get("c"), "IssueComment"));
    if (!(EntityOperations.equals(commentAuthor, AssociationSemantics.getToOne(issue, "reporter"))) && !(EntityOperations.equals(commentAuthor, AssociationSemantics.getToOne(issue, "assignee")))) {
      ((UserImpl) DnqUtils.getPersistentClassInstance(commentAuthor, "User")).autoWatchIssue(issue, commentAuthor);
      // The intermediate commit persists the watch before the surrounding transaction ends.
      DnqUtils.getCurrentTransientSession().intermediateCommit();
    }
  }
  
}
