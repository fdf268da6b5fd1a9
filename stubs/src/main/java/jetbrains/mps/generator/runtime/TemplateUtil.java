// Stand-in for the language workbench (not the original): makes a language's generator list; an
// interpreted generator is known by its module reference.
package jetbrains.mps.generator.runtime;

import java.util.Arrays;
import java.util.Collection;
import jetbrains.mps.smodel.language.LanguageRuntime;

public class TemplateUtil {
  public static Collection<TemplateModule> asCollection(TemplateModule[] modules) {
    return Arrays.asList(modules);
  }

  /**
   * This stub ignores the language, unlike the language workbench, whose interpreted generator is
   * built from it.
   */
  public static TemplateModule createInterpretedGenerator(final LanguageRuntime language, final String generatorReference) {
    return new TemplateModule() {
      public String toString() {
        return generatorReference;
      }
    };
  }
}
