/*
 * Unchecked exception for an entity that already exists. The two-argument constructor fills
 * FORMAT, so ("Issue", "42") gives "Issue [ 42 ] already exists."
 */
package jetbrains.mps.webr.rpc.rest.runtime;

public class RESTAlreadyExistsException extends RuntimeException {
  public static final String FORMAT = "%s [ %s ] already exists.";

  public RESTAlreadyExistsException() {
  }

  public RESTAlreadyExistsException(String msg) {
    super(msg);
  }

  public RESTAlreadyExistsException(String entityName, String entityValue) {
    super(String.format(FORMAT, new Object[]{entityName, entityValue}));
  }
}
