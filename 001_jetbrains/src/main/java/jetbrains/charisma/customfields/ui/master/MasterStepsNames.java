/*
 * Builds the localized titles of a wizard's steps, looking each one up through the "localizer"
 * bean under the "MasterStepsNames." key prefix. The first title depends on the project, and the
 * list has two or four entries.
 */
package jetbrains.charisma.customfields.ui.master;

import java.util.ArrayList;

import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class MasterStepsNames {
  public static String getFirstStep(Object project) {
    // A null project gives the project-selection title; any other value gives the field-attachment
    // title.
    return (project == null ? ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("MasterStepsNames." + "Select_project") : ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("MasterStepsNames." + "Select_field_to_attach"));
  }

  public static Iterable<String> getStepsNames(Object project, String bundleStep) {
    String step1 = getFirstStep(project);
    // Only whether bundleStep is null matters; its text is never read. A non-null value inserts
    // the bundle selection and editing steps between the first and last titles.
    if (bundleStep != null) {
      return ListSequence.fromListAndArray(new ArrayList<String>(), step1, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("MasterStepsNames." + "Select_bundle"), ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("MasterStepsNames." + "Edit_bundle"), getLastStepName());
    }
    return ListSequence.fromListAndArray(new ArrayList<String>(), step1, getLastStepName());
  }

  private static String getLastStepName() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("MasterStepsNames." + "Empty_field_value_s");
  }
}
