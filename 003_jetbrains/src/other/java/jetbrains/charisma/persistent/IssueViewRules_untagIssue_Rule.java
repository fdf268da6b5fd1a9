/*
 * Wires the untagIssue rule together. The when part, built with this rule, decides whether it
 * fires, and the then part carries out its action.
 */
package jetbrains.charisma.persistent;

import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.businessRules.runtime.RulePackage;
import jetbrains.mps.businessRules.runtime.Then;
import jetbrains.mps.businessRules.runtime.When;

public class IssueViewRules_untagIssue_Rule implements Rule {
    /**
     * Both parts receive this rule at field initialisation, so getRule on the condition returns
     * this instance.
     */
    When when = new IssueViewRules_untagIssue_InstantWhen(this);
    Then then = new IssueViewRules_untagIssue_Then(this);
    /**
     * Stays null until setRulePackage is called.
     */
    RulePackage rulePackage;

    public String getName() {
        return "untagIssue";
    }

    public RulePackage getRulePackage() {
        return this.rulePackage;
    }

    public void setRulePackage(RulePackage rulePackage) {
        this.rulePackage = rulePackage;
    }

    public When getWhen() {
        return this.when;
    }

    public Then getThen() {
        return this.then;
    }
}
