/*
 * Scheduled trigger for the watchNewSuccessfulBuild rule. On each run it yields every
 * TeamcityBuildConfMapping entity as a fact, and the rule's Then part reads each one back under
 * the name "bc".
 */
package jetbrains.charisma.teamcity.persistence;

import jetbrains.mps.businessRules.runtime.OnScheduleWhen;
import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.TreeKeepingEntityIterable;

public class TeamcityIntegration_watchNewSuccessfulBuild_OnScheduleWhen implements OnScheduleWhen {
  Rule rule;
  private static Iterable ONE_FAKE_ELEMENT = Sequence.singleton(new Object());


  public TeamcityIntegration_watchNewSuccessfulBuild_OnScheduleWhen(Rule rule) {
    this.rule = rule;
  }

  public Rule getRule() {
    return rule;
  }

  public Iterable findFacts() {
    // A null source with GetAll queries all entities of the type, not a subset.
    return new TreeKeepingEntityIterable(null, "TeamcityBuildConfMapping", new QueryTree.GetAll());
  }

  public String getFactName() {
    // The Then part looks the fact up by this exact key, so the two must stay equal.
    return "bc";
  }
}
