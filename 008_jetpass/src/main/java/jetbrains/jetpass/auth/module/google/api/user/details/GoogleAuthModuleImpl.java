/*
 * Declares nothing of its own; all its state comes from ExternalOAuth2ModuleImpl, and it is typed
 * as GoogleAuthModule.
 */
package jetbrains.jetpass.auth.module.google.api.user.details;

import jetbrains.jetpass.auth.module.api.ExternalOAuth2ModuleImpl;
import jetbrains.jetpass.auth.module.google.rest.client.api.GoogleAuthModule;

public class GoogleAuthModuleImpl extends ExternalOAuth2ModuleImpl implements GoogleAuthModule {
}
