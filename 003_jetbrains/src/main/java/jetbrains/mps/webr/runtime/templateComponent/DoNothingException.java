package jetbrains.mps.webr.runtime.templateComponent;

/**
 * RuntimeException which signals that the controller will do nothing.
 */
public class DoNothingException extends RuntimeException {
}
