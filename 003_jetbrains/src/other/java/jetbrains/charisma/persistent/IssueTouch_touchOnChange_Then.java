/*
 * Runs the touchOnChange action on the issue that the matching condition stored under "i".
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.Map;

import jetbrains.charisma.smartui.persistent.IssueChangeImpl;
import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.businessRules.runtime.Then;
import jetbrains.mps.businessRules.runtime.WorkingMemory;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IssueTouch_touchOnChange_Then implements Then {
  Rule rule;

  public IssueTouch_touchOnChange_Then(Rule rule) {
    this.rule = rule;
  }

  public void run(Map<String, Object> namedFacts, WorkingMemory wm) {
    // Passes the issue's updatedBy user first and the issue second; the key "i" must match the one
    // patternMatches writes.
    IssueChangeImpl.touch(AssociationSemantics.getToOne(DnqUtils.cast(namedFacts.get("i"), "Issue"), "updatedBy"), DnqUtils.cast(namedFacts.get("i"), "Issue"));
  }

  public Rule getRule() {
    return rule;
  }
}
