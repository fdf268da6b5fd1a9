/*
 * A contact whose value is a Jabber address string.
 */
package jetbrains.jetpass.api.authority.profile;

public interface JabberContact extends Contact {
    String getJabber();
}
