/*
 * Supplies the alone field for stateless actions: its alias text is the "localizer" bean's
 * StatelessEventAloneCustomField.Action message, and its tree keys are
 * StatelessEventFieldValue.ACTION_TREES.
 */
package jetbrains.youtrack.workflow.parser;

import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class StatelessEventAloneCustomField extends EventAloneCustomField {

  @Override
  protected String getAliasPresentation() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("StatelessEventAloneCustomField.Action");
  }

  @Override
  public Iterable<String> getTreeKeys() {
    return StatelessEventFieldValue.ACTION_TREES;
  }
}
