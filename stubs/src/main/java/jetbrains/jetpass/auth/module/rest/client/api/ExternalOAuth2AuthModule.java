// Stand-in for the sign-in server's client library: authentication module and user details types
package jetbrains.jetpass.auth.module.rest.client.api;

public interface ExternalOAuth2AuthModule extends ExternalAuthModule {
    String getClientId();

    String getClientSecret();

    String getRedirectUri();

    String getIconUrl();
}
