// Stand-in for the sign-in server's client library: authentication module and user details types
package jetbrains.jetpass.auth.module.core.rest.client.api;

import jetbrains.jetpass.api.authority.module.AuthModule;

public interface CoreAuthModule extends AuthModule {
    Boolean isRegistrationEnabled();

    Boolean isCaptchaEnabled();

    String getCaptchaPublicKey();

    String getCaptchaPrivateKey();
}
