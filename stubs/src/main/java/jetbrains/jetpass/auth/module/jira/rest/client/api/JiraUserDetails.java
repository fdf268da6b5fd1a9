// Stand-in for the sign-in server's client library: authentication module and user details types
package jetbrains.jetpass.auth.module.jira.rest.client.api;

import jetbrains.jetpass.api.authority.details.UserDetails;

public interface JiraUserDetails extends UserDetails {
    String getLogin();

    String getFullName();

    String getChangePasswordUrl();
}
