/*
 * Supplies the condition for the commitLoggedUsersInfo rule. findFacts always returns the same
 * one-element sequence holding a placeholder object, exposed under the fact name "_NONAME_FACT_0".
 */
package jetbrains.charisma.main;

import jetbrains.mps.internal.collections.runtime.Sequence;

public class mainRules_commitLoggedUsersInfo_OnScheduleWhen implements jetbrains.mps.businessRules.runtime.OnScheduleWhen {
  /**
   * Static, so every instance returns the same single placeholder element.
   */
  private static Iterable _ONE_FAKE_ELEMENT_ = Sequence.singleton(new Object());
  jetbrains.mps.businessRules.runtime.Rule _rule;

  public mainRules_commitLoggedUsersInfo_OnScheduleWhen(jetbrains.mps.businessRules.runtime.Rule rule) {
    _rule = rule;
  }

  public jetbrains.mps.businessRules.runtime.Rule getRule() {
    return _rule;
  }

  public Iterable findFacts() {
    return _ONE_FAKE_ELEMENT_;
  }

  public String getFactName() {
    return "_NONAME_FACT_0";
  }


}
