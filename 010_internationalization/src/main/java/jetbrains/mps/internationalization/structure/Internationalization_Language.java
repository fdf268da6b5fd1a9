/*
 * Holds the internationalization language's module reference and looks that language up in the
 * global module repository.
 */
package jetbrains.mps.internationalization.structure;

import jetbrains.mps.project.structure.modules.ModuleReference;
import jetbrains.mps.smodel.Language;
import jetbrains.mps.smodel.MPSModuleRepository;

public class Internationalization_Language {
  public static ModuleReference MODULE_REFERENCE = ModuleReference.fromString("032906bb-dc9f-4668-93ed-79d4d82ef1ab(jetbrains.mps.internationalization)");

  public static Language get() {
    // Looks the module up on each call instead of caching it, and casts the result to Language.
    return (Language) MPSModuleRepository.getInstance().getModule(MODULE_REFERENCE);
  }
}
