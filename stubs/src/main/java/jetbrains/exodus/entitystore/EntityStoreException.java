// Stand-in for the entity store library: base of the store's runtime exceptions.
package jetbrains.exodus.entitystore;

import jetbrains.exodus.exceptions.ExodusException;

public class EntityStoreException extends ExodusException {
  public EntityStoreException() {
  }

  public EntityStoreException(String message) {
    super(message);
  }

  public EntityStoreException(String message, Throwable cause) {
    super(message, cause);
  }

  public EntityStoreException(Throwable cause) {
    super(cause);
  }
}
