/*
 * Carries no message and no cause. Only its type signals the failure.
 */
package jetbrains.youtrack.integration.zendesk.rest;

/**
 * Unchecked, so it can be thrown from resource methods without declaration. The mapper turns it
 * into a 422.
 */
public class UnprocessableEntityException extends RuntimeException {
  public UnprocessableEntityException() {
    super();
  }
}
