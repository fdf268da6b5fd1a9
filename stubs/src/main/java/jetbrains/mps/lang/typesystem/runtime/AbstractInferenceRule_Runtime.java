// Stand-in for the language workbench (not the original): base of inference rules.
package jetbrains.mps.lang.typesystem.runtime;

public abstract class AbstractInferenceRule_Runtime implements InferenceRule_Runtime {
}
