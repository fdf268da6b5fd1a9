/*
 * Base of the contact kinds; isVerified is boxed, so it may be null.
 */
package jetbrains.jetpass.api.authority.profile;

public interface Contact {
    Boolean isVerified();
}
