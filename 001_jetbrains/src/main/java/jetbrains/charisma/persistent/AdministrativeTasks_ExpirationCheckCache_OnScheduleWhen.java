/*
 * Trigger for the ExpirationCheckCache rule. findFacts returns a single placeholder fact that does
 * not depend on any stored data.
 */
package jetbrains.charisma.persistent;

import jetbrains.mps.businessRules.runtime.OnScheduleWhen;
import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.internal.collections.runtime.Sequence;

public class AdministrativeTasks_ExpirationCheckCache_OnScheduleWhen implements OnScheduleWhen {
  /**
   * Shared by all instances; the object carries no data.
   */
  private static Iterable ONE_FAKE_ELEMENT = Sequence.singleton(new Object());
  Rule rule;

  public AdministrativeTasks_ExpirationCheckCache_OnScheduleWhen(Rule rule) {
    this.rule = rule;
  }

  public Rule getRule() {
    return rule;
  }

  public Iterable findFacts() {
    return ONE_FAKE_ELEMENT;
  }

  public String getFactName() {
    return "_NONAME_FACT_h3vh4g_a2";
  }
}
