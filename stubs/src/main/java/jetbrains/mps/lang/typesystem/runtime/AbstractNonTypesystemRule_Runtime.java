// Stand-in for the language workbench (not the original): base of checking rules.
package jetbrains.mps.lang.typesystem.runtime;

public abstract class AbstractNonTypesystemRule_Runtime implements NonTypesystemRule_Runtime {
}
