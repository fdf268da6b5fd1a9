/*
 * Trigger for the CronDatabaseBackup rule. Its facts are the DatabaseBackupConfig entities whose
 * isOn property equals true, so when backup is switched off no facts are found.
 */
package jetbrains.charisma.persistent;

import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.businessRules.runtime.OnScheduleWhen;
import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class AdministrativeTasks_CronDatabaseBackup_OnScheduleWhen implements OnScheduleWhen {
  private static Iterable ONE_FAKE_ELEMENT = Sequence.singleton(new Object());
  /**
   * The rule that owns this trigger, handed in by that rule's field initialiser.
   */
  Rule rule;

  public AdministrativeTasks_CronDatabaseBackup_OnScheduleWhen(Rule rule) {
    this.rule = rule;
  }

  public Rule getRule() {
    return rule;
  }

  public Iterable findFacts() {
    return QueryOperations.query(null, "DatabaseBackupConfig", new PropertyEqual("isOn", Boolean.TRUE));
  }

  public String getFactName() {
    return "_NONAME_FACT_h3vh4g_a0";
  }
}
