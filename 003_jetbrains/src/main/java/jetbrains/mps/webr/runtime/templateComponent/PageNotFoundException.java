/*
 * Unchecked exception that carries only a message and no cause.
 */
package jetbrains.mps.webr.runtime.templateComponent;

/**
 * Thrown while entering a page whose subject does not exist; answered with 404.
 */
public class PageNotFoundException extends RuntimeException {
  public PageNotFoundException(String message) {
    super(message);
  }
}
