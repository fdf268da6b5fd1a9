/*
 * Unchecked base for the rule engine's errors; subclasses pass a message, with or without a cause,
 * straight to RuntimeException.
 */
package jetbrains.mps.businessRules.runtime.exceptions;

public abstract class BusinessRulesException extends RuntimeException {
  
  public BusinessRulesException(String message, Throwable cause) {
    super(message, cause);
  }

  protected BusinessRulesException(String message) {
    super(message);
  }

}
