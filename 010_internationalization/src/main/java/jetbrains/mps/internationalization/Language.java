/*
 * Registers the internationalization language with the runtime by supplying its namespace,
 * typesystem, find-usages support and generators. Each getter builds a new descriptor object on
 * every call, so callers never share an instance obtained here.
 */
package jetbrains.mps.internationalization;

import java.util.Collection;

import jetbrains.mps.generator.runtime.TemplateModule;
import jetbrains.mps.generator.runtime.TemplateUtil;
import jetbrains.mps.ide.findusages.BaseFindUsagesDescriptor;
import jetbrains.mps.internationalization.findUsages.FindUsagesDescriptor;
import jetbrains.mps.internationalization.typesystem.TypesystemDescriptor;
import jetbrains.mps.lang.typesystem.runtime.IHelginsDescriptor;
import jetbrains.mps.project.structure.modules.ModuleReference;
import jetbrains.mps.smodel.language.LanguageRuntime;

public class Language extends LanguageRuntime {

  /**
   * Parsed once from a fixed string when the class loads; the field is public, static and not
   * final, so any code can reassign it.
   */
  public static ModuleReference MODULE_REFERENCE = ModuleReference.fromString("032906bb-dc9f-4668-93ed-79d4d82ef1ab(jetbrains.mps.internationalization)");

  public Language() {
  }

  public String getNamespace() {
    return "jetbrains.mps.internationalization";
  }

  public IHelginsDescriptor getTypesystem() {
    return new TypesystemDescriptor();
  }

  public BaseFindUsagesDescriptor getFindUsages() {
    return new FindUsagesDescriptor();
  }

  /**
   * Returns exactly one interpreted generator, bound to this language instance through `this`.
   */
  public Collection<TemplateModule> getGenerators() {
    return TemplateUtil.asCollection(new TemplateModule[]{
      TemplateUtil.createInterpretedGenerator(this, "de252aea-9225-489e-aeea-d179a51832aa(jetbrains.mps.internationalization#3648548092452660571)")
    });
  }
}
