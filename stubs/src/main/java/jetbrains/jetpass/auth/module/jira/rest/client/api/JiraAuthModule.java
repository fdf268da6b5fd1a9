// Stand-in for the sign-in server's client library: authentication module and user details types
package jetbrains.jetpass.auth.module.jira.rest.client.api;

import jetbrains.jetpass.auth.module.rest.client.api.ExternalPasswordAuthModule;

public interface JiraAuthModule extends ExternalPasswordAuthModule {

}
