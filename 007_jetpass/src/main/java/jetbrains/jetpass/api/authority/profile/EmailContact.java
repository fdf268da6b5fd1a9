/*
 * A contact whose value is an email address string.
 */
package jetbrains.jetpass.api.authority.profile;

public interface EmailContact extends Contact {
    String getEmail();
}
