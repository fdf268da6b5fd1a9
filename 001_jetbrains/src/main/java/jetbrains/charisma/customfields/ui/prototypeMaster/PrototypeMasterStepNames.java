/*
 * Builds the localized names of the five wizard steps, in the numbering PrototypeBuilder uses from
 * 0 for projects to 4 for default values, and returns the slice from startStep to endStep.
 */
package jetbrains.charisma.customfields.ui.prototypeMaster;

import java.util.ArrayList;

import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class PrototypeMasterStepNames {
  public static Iterable<String> getStepNames(int startStep, int endStep) {
    // endStep is passed as endStep + 1 so that it acts as an inclusive index; for example start 0
    // and end 3 give four names.
    return ListSequence.fromList(ListSequence.fromListAndArray(new ArrayList<String>(), new String[]{((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("PrototypeMasterStepNames.Select_projects"), ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("PrototypeMasterStepNames.Select_field_type"), ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("PrototypeMasterStepNames.Set_field_properties"), ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("PrototypeMasterStepNames.Select_default_bundle"), ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("PrototypeMasterStepNames.Select_default_values")})).page(startStep, endStep + 1);
  }
}
