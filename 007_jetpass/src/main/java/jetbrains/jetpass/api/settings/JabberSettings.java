/*
 * Read-only view of Jabber connection settings: server address, service name, SASL flag and
 * credentials.
 */
package jetbrains.jetpass.api.settings;

public interface JabberSettings extends Settings {
    /**
     * Boxed Boolean and Integer results can be null, so unboxing them unchecked may throw.
     */
    Boolean isEnabled();

    String getHost();

    Integer getPort();

    String getServiceName();

    Boolean isSASLEnabled();

    String getLogin();

    String getPassword();
}
