/*
 * Describes the stateless template language to the MPS runtime: its namespace, a typesystem
 * descriptor, no find-usages descriptor and one interpreted generator module. The runtime queries
 * these getters, and getTypesystem and getGenerators build new objects on every call rather than
 * caching them.
 */
package jetbrains.mps.webr.stateless.template;

import java.util.Collection;

import jetbrains.mps.generator.runtime.TemplateModule;
import jetbrains.mps.generator.runtime.TemplateUtil;
import jetbrains.mps.ide.findusages.BaseFindUsagesDescriptor;
import jetbrains.mps.lang.typesystem.runtime.IHelginsDescriptor;
import jetbrains.mps.project.structure.modules.ModuleReference;
import jetbrains.mps.smodel.language.LanguageRuntime;
import jetbrains.mps.webr.stateless.template.typesystem.TypesystemDescriptor;

public class Language extends LanguageRuntime {
  /**
   * Parsed once when the class loads, from a string that holds the module id followed by its name
   * in parentheses.
   */
  public static ModuleReference MODULE_REFERENCE = ModuleReference.fromString("b5bd5bf5-de1d-429d-a348-7a4929147565(jetbrains.mps.webr.stateless.template)");

  @Override
  public String getNamespace() {
    return "jetbrains.mps.webr.stateless.template";
  }

  @Override
  public IHelginsDescriptor getTypesystem() {
    return new TypesystemDescriptor();
  }

  @Override
  public BaseFindUsagesDescriptor getFindUsages() {
    return null;
  }

  public Collection<TemplateModule> getGenerators() {
    return TemplateUtil.asCollection(new TemplateModule[]{
        TemplateUtil.createInterpretedGenerator(this, "27a5bb4c-3d09-4f8a-a0bd-7228b10e66c0(jetbrains.mps.webr.stateless.template#3501968959745846472)")
    });
  }
}
