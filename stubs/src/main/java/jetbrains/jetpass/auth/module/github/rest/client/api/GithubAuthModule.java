// Stand-in for the sign-in server's client library: authentication module and user details types
package jetbrains.jetpass.auth.module.github.rest.client.api;

import jetbrains.jetpass.auth.module.rest.client.api.ExternalOAuth2AuthModule;

public interface GithubAuthModule extends ExternalOAuth2AuthModule {

}
