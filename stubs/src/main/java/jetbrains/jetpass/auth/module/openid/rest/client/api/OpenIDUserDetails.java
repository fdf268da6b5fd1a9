// Stand-in for the sign-in server's client library: authentication module and user details types
package jetbrains.jetpass.auth.module.openid.rest.client.api;

import jetbrains.jetpass.api.authority.details.UserDetails;

public interface OpenIDUserDetails extends UserDetails {
    String getIdentifier();

    String getFullName();

    String getAvatar();
}
