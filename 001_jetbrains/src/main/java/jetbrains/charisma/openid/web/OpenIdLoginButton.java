/*
 * Holds a login button template string and the OpenID provider it belongs to. Both are set once in
 * the constructor and returned as they are by getTemplate and getOpenIdProvider.
 */
package jetbrains.charisma.openid.web;

import jetbrains.charisma.openid.persistence.OpenIdProvider;
import jetbrains.charisma.plugins.LoginButton;

public class OpenIdLoginButton implements LoginButton {
  private String loginButtonTemplate;
  private OpenIdProvider openIdProvider;

  public OpenIdLoginButton(String loginButtonTemplate, OpenIdProvider openIdProvider) {
    this.loginButtonTemplate = loginButtonTemplate;
    this.openIdProvider = openIdProvider;
  }

  public String getTemplate() {
    return loginButtonTemplate;
  }

  public OpenIdProvider getOpenIdProvider() {
    return openIdProvider;
  }
}
