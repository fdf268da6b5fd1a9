/*
 * Holds this language's module reference, parsed from an identifier and name, and looks the module
 * up in the global module repository, cast to Language.
 */
package jetbrains.mps.webr.stateless.template.structure;

import jetbrains.mps.project.structure.modules.ModuleReference;
import jetbrains.mps.smodel.Language;
import jetbrains.mps.smodel.MPSModuleRepository;

public class Template_Language {
  public static ModuleReference MODULE_REFERENCE = ModuleReference.fromString("b5bd5bf5-de1d-429d-a348-7a4929147565(jetbrains.mps.webr.stateless.template)");

  public static Language get() {
    return (Language) MPSModuleRepository.getInstance().getModule(MODULE_REFERENCE);
  }
}
