/*
 * Unchecked exception; CustomFieldPrototypeImpl.setValueChecked throws it with a message when a
 * value cannot be set.
 */
package jetbrains.charisma.persistence.customfields;

public class CustomFieldAccessException extends RuntimeException {

    public CustomFieldAccessException() {
    }

    public CustomFieldAccessException(String message) {
        super(message);
    }
}
