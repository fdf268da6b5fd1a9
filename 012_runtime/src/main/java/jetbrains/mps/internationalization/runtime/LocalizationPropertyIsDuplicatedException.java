/*
 * An unchecked exception that DuplicateAwareProperties throws when a property key is put twice.
 * Its constructors only forward the message and cause to RuntimeException.
 */
package jetbrains.mps.internationalization.runtime;

public class LocalizationPropertyIsDuplicatedException extends RuntimeException {
  public LocalizationPropertyIsDuplicatedException() {
        }

  public LocalizationPropertyIsDuplicatedException(String message) {
              super(message);
          }

  public LocalizationPropertyIsDuplicatedException(String message, Throwable cause) {
          super(message, cause);
      }

  public LocalizationPropertyIsDuplicatedException(Throwable cause) {
super(cause);
  }
}
