// Stand-in for the sign-in server's client library: authentication module and user details types
package jetbrains.jetpass.auth.module.jba.rest.client.api;

import jetbrains.jetpass.api.authority.details.UserDetails;

public interface JBAUserDetails extends UserDetails {
    String getLogin();

    String getFirstName();

    String getLastName();

    String getChangePasswordUrl();
}
