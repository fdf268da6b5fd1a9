/*
 * Unchecked exception carrying a localized default message.
 */
package jetbrains.charisma.main;

import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class ProcessingTookToLongException extends RuntimeException {

  /**
   * Resolved once at class initialization, so the "localizer" bean must be available before first
   * use.
   */
  public static String DEFAULT_MESSAGE = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ProcessingTookToLongException.Processing_took_too_long");

  public ProcessingTookToLongException() {
    this(DEFAULT_MESSAGE);
  }

  public ProcessingTookToLongException(String message) {
    super(message);
  }
}
