// Stand-in for the sign-in server's client library: authentication module and user details types
package jetbrains.jetpass.auth.module.ldap.rest.client.api;

import jetbrains.jetpass.api.authority.details.UserDetails;

public interface LdapUserDetails extends UserDetails {
    String getUserid();

    String getFullName();

    String getChangePasswordUrl();
}
