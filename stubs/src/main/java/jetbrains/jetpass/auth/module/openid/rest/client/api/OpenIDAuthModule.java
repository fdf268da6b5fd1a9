// Stand-in for the sign-in server's client library: authentication module and user details types
package jetbrains.jetpass.auth.module.openid.rest.client.api;

import jetbrains.jetpass.auth.module.rest.client.api.ExternalAuthModule;

public interface OpenIDAuthModule extends ExternalAuthModule {
    String getEmailSchema();

    String getFirstNameSchema();

    String getLastNameSchema();

    String getFullNameSchema();

    String getAvatarSchema();

    String getUrlPattern();

    String getIconUrl();
}
