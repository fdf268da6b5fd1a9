/*
 * Condition side of the scheduled backup rule. findFacts returns the DatabaseBackupConfig entities
 * whose "isOn" is true, so the rule has facts only while backup is switched on. getFactName gives
 * them a fixed placeholder name, and getRule returns the rule passed to the constructor.
 */
package jetbrains.charisma.persistent;

import jetbrains.mps.businessRules.runtime.OnScheduleWhen;
import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.TreeKeepingEntityIterable;

public class AdministrativeTasks_CronDatabaseBackup_OnScheduleWhen implements OnScheduleWhen {

  private static Iterable ONE_FAKE_ELEMENT = Sequence.singleton(new Object());
  Rule rule;

  public AdministrativeTasks_CronDatabaseBackup_OnScheduleWhen(Rule rule) {
    this.rule = rule;
  }

  public Rule getRule() {
    return rule;
  }

  public Iterable findFacts() {
    return new TreeKeepingEntityIterable(null, "DatabaseBackupConfig", new QueryTree.PropertyEqual("isOn", Boolean.TRUE));
  }

  public String getFactName() {
    return "_NONAME_FACT_0";
  }
}
