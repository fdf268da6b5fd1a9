/*
 * Mail server settings: an enabled flag, host, port, protocol, sender, login credentials and a key
 * store.
 */
package jetbrains.jetpass.api.settings;

import jetbrains.jetpass.api.ssl.KeyStore;

public interface SMTPSettings extends Settings {
    Boolean isEnabled();

    String getHost();

    Integer getPort();

    String getProtocol();

    String getFrom();

    String getLogin();

    String getPassword();

    KeyStore getKeyStore();
}
