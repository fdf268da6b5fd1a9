// Stand-in for the sign-in server's client library: authentication module and user details types
package jetbrains.jetpass.auth.module.rest.client.api;

import jetbrains.jetpass.api.authority.module.AuthModule;
import jetbrains.jetpass.api.ssl.KeyStore;

public interface ExternalAuthModule extends AuthModule {
    String getServerUrl();

    Integer getConnectionTimeout();

    Integer getReadTimeout();

    Boolean isAllowedCreateNewUsers();

    KeyStore getKeyStore();
}
