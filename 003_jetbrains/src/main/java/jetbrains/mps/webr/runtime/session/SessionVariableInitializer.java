package jetbrains.mps.webr.runtime.session;

/**
 * Lazy evaluator for session variables.
 */
public interface SessionVariableInitializer {
  /**
   * Returns the value a session variable starts with, possibly evaluated lazily.
   */
  Object getInitialValue();
}
