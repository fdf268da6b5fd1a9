// Stand-in for the sign-in server's client library: authentication module and user details types
package jetbrains.jetpass.auth.module.ldap.rest.client.api;

import jetbrains.jetpass.auth.module.rest.client.api.ExternalPasswordAuthModule;

public interface LdapAuthModule extends ExternalPasswordAuthModule {
    String getFilter();

    String getFormatDN();
}
