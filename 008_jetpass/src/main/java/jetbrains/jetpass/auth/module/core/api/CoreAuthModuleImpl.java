/*
 * Settings for the core auth module: whether registration and captcha are on, plus the captcha key
 * pair. These sit on top of the shared auth-module base. Values are stored and returned with no
 * checks.
 */
package jetbrains.jetpass.auth.module.core.api;

import jetbrains.jetpass.auth.module.core.rest.client.api.CoreAuthModule;
import jetbrains.jetpass.pojo.api.authority.BaseAuthModuleImpl;

public class CoreAuthModuleImpl extends BaseAuthModuleImpl implements CoreAuthModule {

  /* properties */

  private Boolean myRegistrationEnabled;
  private Boolean myCaptchaEnabled;
  private String myCaptchaPublicKey;
  private String myCaptchaPrivateKey;

  /**
   * Reads through getRegistrationEnabled, so a subclass override of the getter also changes this
   * result. It returns null, not false, when the flag was never set.
   */
  public Boolean isRegistrationEnabled() {
    return getRegistrationEnabled();
  }

  /**
   * Same as above: it delegates to getCaptchaEnabled and yields null when unset.
   */
  public Boolean isCaptchaEnabled() {
    return getCaptchaEnabled();
  }

  /* properties accessors */

  public Boolean getRegistrationEnabled() {
    return myRegistrationEnabled;
  }

  public void setRegistrationEnabled(final Boolean value) {
    myRegistrationEnabled = value;
  }

  public Boolean getCaptchaEnabled() {
    return myCaptchaEnabled;
  }

  public void setCaptchaEnabled(final Boolean value) {
    myCaptchaEnabled = value;
  }

  public String getCaptchaPublicKey() {
    return myCaptchaPublicKey;
  }

  public void setCaptchaPublicKey(final String value) {
    myCaptchaPublicKey = value;
  }

  public String getCaptchaPrivateKey() {
    return myCaptchaPrivateKey;
  }

  public void setCaptchaPrivateKey(final String value) {
    myCaptchaPrivateKey = value;
  }
}
