/*
 * Action of the touchOnReport rule. It takes the issue bound as "i" and passes that issue's
 * reporter, together with the issue, to IssueChangeImpl.touch. It depends on the condition in
 * IssueTouch_touchOnReport_InstantWhen having bound "i".
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.Map;

import jetbrains.charisma.smartui.persistent.IssueChangeImpl;
import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.businessRules.runtime.Then;
import jetbrains.mps.businessRules.runtime.WorkingMemory;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IssueTouch_touchOnReport_Then implements Then {
  Rule rule;

  public IssueTouch_touchOnReport_Then(Rule r) {
    this.rule = r;
  }

  public void run(Map<String, Object> bindings, WorkingMemory wm) {
    IssueChangeImpl.touch(AssociationSemantics.getToOne(DnqUtils.cast(bindings.get("i"), "Issue"), "reporter"), DnqUtils.cast(bindings.get("i"), "Issue"));
  }

  public Rule getRule() {
    return rule;
  }

}
