/*
 * Unchecked exception for a failed request precondition, optionally carrying a message.
 */
package jetbrains.youtrack.integration.zendesk.rest;

public class PreconditionFailedException extends RuntimeException {
  public PreconditionFailedException() {
    super();
  }

  public PreconditionFailedException(String msg) {
    super(msg);
  }
}
