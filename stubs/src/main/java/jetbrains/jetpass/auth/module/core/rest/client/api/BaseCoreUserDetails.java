// Stand-in for the sign-in server's client library: authentication module and user details types
package jetbrains.jetpass.auth.module.core.rest.client.api;

import jetbrains.jetpass.api.Service;
import jetbrains.jetpass.api.authority.details.UserDetails;
import jetbrains.jetpass.api.authority.profile.JabberContact;

public interface BaseCoreUserDetails extends UserDetails {
    JabberContact getJabber();

    Service getOriginService();

    Password getPassword();
}
