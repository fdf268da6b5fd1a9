// Stand-in for the sign-in server's client library: authentication module and user details types
package jetbrains.jetpass.auth.module.rest.client.api;

public interface ExternalPasswordAuthModule extends ExternalAuthModule {
    Boolean isAllowedToSavePassword();

    String getChangePasswordUri();
}
