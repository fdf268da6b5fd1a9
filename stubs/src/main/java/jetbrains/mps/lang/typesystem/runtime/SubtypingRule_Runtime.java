// Stand-in for the language workbench (not the original): base of subtyping rules.
package jetbrains.mps.lang.typesystem.runtime;

public abstract class SubtypingRule_Runtime implements ISubtypingRule_Runtime {
}
