/*
 * Ties the commentPosted condition and action into one named rule; both parts are built at field
 * initialisation and given this rule, so each can return it from getRule.
 */
package jetbrains.charisma.smartui.watchFolder;

import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.businessRules.runtime.RulePackage;
import jetbrains.mps.businessRules.runtime.Then;
import jetbrains.mps.businessRules.runtime.When;

public class IssueWatchRules_commentPosted_Rule implements Rule {
    When when = new IssueWatchRules_commentPosted_InstantWhen(this);
    Then then = new IssueWatchRules_commentPosted_Then(this);
    /**
     * Stays null until setRulePackage is called.
     */
    RulePackage rulePackage;

    public String getName() {
        return "commentPosted";
    }

    public RulePackage getRulePackage() {
        return rulePackage;
    }

    public void setRulePackage(RulePackage rulePackage) {
        this.rulePackage = rulePackage;
    }

    public When getWhen() {
        return when;
    }

    public Then getThen() {
        return then;
    }
}
