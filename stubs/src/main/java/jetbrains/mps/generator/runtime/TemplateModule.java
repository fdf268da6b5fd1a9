// Stand-in for the language workbench (not the original): a generator of a language.
package jetbrains.mps.generator.runtime;

public interface TemplateModule {
}
