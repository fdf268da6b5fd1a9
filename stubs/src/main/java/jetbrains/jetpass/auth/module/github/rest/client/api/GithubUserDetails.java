// Stand-in for the sign-in server's client library: authentication module and user details types
package jetbrains.jetpass.auth.module.github.rest.client.api;

import jetbrains.jetpass.api.authority.details.UserDetails;

public interface GithubUserDetails extends UserDetails {
    String getLogin();

    String getFullName();

    String getAvatar();
}
