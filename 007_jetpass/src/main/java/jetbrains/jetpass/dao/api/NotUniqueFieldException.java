/*
 * Reports a uniqueness clash with a message such as "Role with the same name already exists", and
 * keeps the field name for callers.
 */
package jetbrains.jetpass.dao.api;

public class NotUniqueFieldException extends DataAccessException {
    private final String field;

    public NotUniqueFieldException(String itemType, String field) {
        super(itemType + " with the same " + field + " already exists");
        this.field = field;
    }

    public String getField() {
        return field;
    }
}
