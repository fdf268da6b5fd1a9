/*
 * Provides the cron schedule for the CronDatabaseBackup rule. getCronExpression runs the static
 * calculator on every call. The calculator fetches the DatabaseBackupConfig instance and returns
 * its getOrCreateCronExpression result, so the value is read from the stored config each time
 * rather than fixed when the class loads.
 */
package jetbrains.charisma.persistent;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.businessRules.runtime.cron.CustomScheduleLiteral;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class AdministrativeTasks_CronDatabaseBackup_CustomScheduleLiteralImpl extends CustomScheduleLiteral {
  private static _FunctionTypes._return_P0_E0<? extends String> CRON_EXPRESSION_CALCULATOR = new _FunctionTypes._return_P0_E0<String>() {
    public String invoke() {
      return ((DatabaseBackupConfigImpl) DnqUtils.getPersistentClassInstance(DatabaseBackupConfigImpl.getInstance(), "DatabaseBackupConfig")).getOrCreateCronExpression(DatabaseBackupConfigImpl.getInstance());
    }
  };


  @Override
  public String getCronExpression() {
    return CRON_EXPRESSION_CALCULATOR.invoke();
  }
}
