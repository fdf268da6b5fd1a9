// Stand-in for the entity store library: thrown when the database location has no room left.
package jetbrains.exodus.exceptions;

public class OutOfDiskSpaceException extends ExodusException {
  public OutOfDiskSpaceException(String message) {
    super(message);
  }
}
