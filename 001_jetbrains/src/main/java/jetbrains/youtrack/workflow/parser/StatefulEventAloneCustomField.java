/*
 * Supplies the alone field for stateful events: its alias text is the "localizer" bean's
 * StatefulEventAloneCustomField.Event message, and its tree keys are
 * StatefulEventFieldValue.EVENT_TREES.
 */
package jetbrains.youtrack.workflow.parser;

import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class StatefulEventAloneCustomField extends EventAloneCustomField {

  @Override
  protected String getAliasPresentation() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("StatefulEventAloneCustomField.Event");
  }

  @Override
  public Iterable<String> getTreeKeys() {
    return StatefulEventFieldValue.EVENT_TREES;
  }
}
