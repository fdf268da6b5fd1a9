/*
 * Supplies the cron expression for the watchNewSuccessfulBuild schedule. On each call it reads the
 * expression from the teamcityServerSettings bean entity through
 * TeamcityServerSettingsImpl.getOrCreateCronExpression.
 */
package jetbrains.charisma.teamcity.persistence;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.businessRules.runtime.cron.CustomScheduleLiteral;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class TeamcityIntegration_watchNewSuccessfulBuild_CustomScheduleLiteralImpl extends CustomScheduleLiteral {

  /**
   * The expression is read again on every invoke rather than cached, so a value stored later is
   * seen by the next call. The settings bean is looked up twice: once to find its persistent class
   * and once as the entity argument.
   */
  private static _FunctionTypes._return_P0_E0<? extends String> CRON_EXPRESSION_CALCULATOR = new _FunctionTypes._return_P0_E0<String>() {
    public String invoke() {
      return ((TeamcityServerSettingsImpl) DnqUtils.getPersistentClassInstance(((Entity) ServiceLocator.getBean("teamcityServerSettings")), "TeamcityServerSettings")).getOrCreateCronExpression(((Entity) ServiceLocator.getBean("teamcityServerSettings")));
    }
  };

  public TeamcityIntegration_watchNewSuccessfulBuild_CustomScheduleLiteralImpl() {
  }

  /**
   * If no expression is stored yet, this call also writes the hourly default before returning it.
   */
  public String getCronExpression() {
    return CRON_EXPRESSION_CALCULATOR.invoke();
  }
}
