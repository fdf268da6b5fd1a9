/*
 * Supplies the scheduled condition of the commitLoggedUsersInfo rule. It keeps its owning rule and
 * always reports the same single placeholder fact.
 */
package jetbrains.charisma.main;

import jetbrains.mps.businessRules.runtime.OnScheduleWhen;
import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.internal.collections.runtime.Sequence;

public class mainRules_commitLoggedUsersInfo_OnScheduleWhen implements OnScheduleWhen {
  Rule rule;

  /**
   * Shared by all instances, and its one element carries no data.
   */
  private static Iterable ONE_FAKE_ELEMENT = Sequence.singleton(new Object());

  public mainRules_commitLoggedUsersInfo_OnScheduleWhen(Rule rule) {
    this.rule = rule;
  }

  public Rule getRule() {
    return rule;
  }

  public Iterable findFacts() {
    return ONE_FAKE_ELEMENT;
  }

  public String getFactName() {
    return "_NONAME_FACT_xc9kdb_a0";
  }
}
