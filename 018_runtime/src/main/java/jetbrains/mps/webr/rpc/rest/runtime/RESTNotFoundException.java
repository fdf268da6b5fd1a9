/*
 * Unchecked exception for a missing entity. The two-argument constructor fills FORMAT, so
 * ("Issue", "42") gives "Issue [ 42 ] not found."
 */
package jetbrains.mps.webr.rpc.rest.runtime;

public class RESTNotFoundException extends RuntimeException {
  public static final String FORMAT = "%s [ %s ] not found.";

  public RESTNotFoundException() {
  }

  public RESTNotFoundException(String msg) {
    super(msg);
  }

  public RESTNotFoundException(String entityName, String entityValue) {
    super(String.format(FORMAT, new Object[]{entityName, entityValue}));
  }
}
