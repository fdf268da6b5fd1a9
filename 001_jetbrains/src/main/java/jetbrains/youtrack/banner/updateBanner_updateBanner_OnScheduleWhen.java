/*
 * Trigger side of the updateBanner rule: it always yields exactly one placeholder fact, so the
 * rule's action has a single element to run for.
 */
package jetbrains.youtrack.banner;

import jetbrains.mps.businessRules.runtime.OnScheduleWhen;
import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.internal.collections.runtime.Sequence;

public class updateBanner_updateBanner_OnScheduleWhen implements OnScheduleWhen {
  /**
   * Shared by all instances; its value is never read, because the action ignores the facts it
   * receives.
   */
  private static Iterable ONE_FAKE_ELEMENT = Sequence.singleton(new Object());

  Rule rule;

  public updateBanner_updateBanner_OnScheduleWhen(Rule rule) {
    this.rule = rule;
  }

  public Rule getRule() {
    return this.rule;
  }

  public Iterable findFacts() {
    return ONE_FAKE_ELEMENT;
  }

  public String getFactName() {
    return "_NONAME_FACT_nkimy2_a0";
  }
}
