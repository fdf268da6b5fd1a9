/*
 * Schedule-driven trigger for the watchNewSuccessfulBuild rule. On each run it offers every
 * TeamcityServer entity as a fact under the name "server".
 */
package jetbrains.charisma.teamcity.persistence;

import jetbrains.mps.businessRules.runtime.OnScheduleWhen;
import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class TeamcityIntegration_watchNewSuccessfulBuild_OnScheduleWhen implements OnScheduleWhen {

  private static Iterable ONE_FAKE_ELEMENT = Sequence.singleton(new Object());

  Rule rule;


  public TeamcityIntegration_watchNewSuccessfulBuild_OnScheduleWhen(Rule rule) {
    this.rule = rule;
  }

  public Rule getRule() {
    return rule;
  }

  /**
   * Disabled servers are returned as well; the Then action checks the enabled flag itself.
   */
  public Iterable findFacts() {
    return QueryOperations.queryGetAll("TeamcityServer");
  }

  public String getFactName() {
    return "server";
  }
}
