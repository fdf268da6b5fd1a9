/*
 * DataAccessException subclass that also records which field a license violation concerns;
 * NAME_FIELD and KEY_FIELD name the licenseName and licenseKey settings.
 */
package jetbrains.jetpass.dao.api;

public class LicenseViolationException extends DataAccessException {
    /**
     * Set once by either constructor and returned as is by getField, null included.
     */
    private final String field;

    public static final String NAME_FIELD = "licenseName";
    public static final String KEY_FIELD = "licenseKey";

    public LicenseViolationException(String message, String field) {
        super(message);
        this.field = field;
    }

    public LicenseViolationException(String message, Throwable t, String field) {
        super(message, t);
        this.field = field;
    }

    public String getField() {
        return field;
    }
}
