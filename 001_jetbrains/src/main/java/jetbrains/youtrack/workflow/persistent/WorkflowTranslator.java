/*
 * On a locale change, discards all rules held by the loadedRulesLocal bean, then reinstalls local
 * actions through the localActionsInstaller bean.
 */
package jetbrains.youtrack.workflow.persistent;

import java.util.Locale;

import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.localization.translators.ITranslator;
import jetbrains.youtrack.workflow.parser.StatelessEventInstaller;

public class WorkflowTranslator implements ITranslator {

  @Override
  public void toLocale(Locale fromLocale, Locale tolocale) {
    (ServiceLocator.<LoadedRulesLocal>getBean("loadedRulesLocal")).clearAll();
    // Runs after clearAll, so installation starts from discarded rules.
    ServiceLocator.<StatelessEventInstaller>getBean("localActionsInstaller").install();
  }

  @Override
  public int getOrdinal() {
    return 200;
  }
}
