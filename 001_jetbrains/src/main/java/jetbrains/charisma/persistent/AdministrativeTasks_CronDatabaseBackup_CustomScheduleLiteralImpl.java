/*
 * Supplies the cron schedule for the database backup rule. It asks the DatabaseBackupConfig
 * persistent class for the databaseBackupConfig entity's expression through
 * getOrCreateCronExpression.
 */
package jetbrains.charisma.persistent;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.businessRules.runtime.cron.CustomScheduleLiteral;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class AdministrativeTasks_CronDatabaseBackup_CustomScheduleLiteralImpl extends CustomScheduleLiteral {

  private static _FunctionTypes._return_P0_E0<? extends String> CRON_EXPRESSION_CALCULATOR = new _FunctionTypes._return_P0_E0<String>() {
    public String invoke() {
      return (String) ((DatabaseBackupConfigImpl) DnqUtils.getPersistentClassInstance((Entity) ServiceLocator.getBean("databaseBackupConfig"), "DatabaseBackupConfig")).getOrCreateCronExpression((Entity) ServiceLocator.getBean("databaseBackupConfig"));
    }
  };

  public AdministrativeTasks_CronDatabaseBackup_CustomScheduleLiteralImpl() {
  }

  public String getCronExpression() {
    // The expression is evaluated on each call, so a changed backup config is picked up the next
    // time the schedule is read.
    return CRON_EXPRESSION_CALCULATOR.invoke();
  }
}
