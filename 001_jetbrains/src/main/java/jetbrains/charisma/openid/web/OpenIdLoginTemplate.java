/*
 * Supplies the login buttons. When the "enabled" flag of the "openIdSettings" bean is true, it
 * returns one OpenIdLoginButton per provider from the container's getEnabled_v2, each built with
 * the configured button template; otherwise it returns the superclass's buttons. The template name
 * lives in a field that is set through its setter and read each time a button is created.
 */
package jetbrains.charisma.openid.web;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.openid.persistence.OpenIdProvider;
import jetbrains.charisma.openid.persistence.OpenIdProvidersContainer;
import jetbrains.charisma.plugins.LoginButton;
import jetbrains.charisma.plugins.LoginTemplate;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class OpenIdLoginTemplate extends LoginTemplate {
  /**
   * The template name given to every OpenIdLoginButton; it stays null until
   * setOpenIdLoginButtonTemplate is called.
   */
  private String myOpenIdLoginButtonTemplate;

  @Override
  public Iterable<LoginButton> getLoginButtons() {
    // Unboxing here requires the flag to hold a non-null value.
    if (((Boolean) PrimitiveAssociationSemantics.get((Entity) ServiceLocator.getBean("openIdSettings"), "enabled", Boolean.class, null))) {
      return Sequence.fromIterable(((OpenIdProvidersContainer) ServiceLocator.getBean("openIdProvidersContainer")).getEnabled_v2()).select(new ISelector<OpenIdProvider, LoginButton>() {
        public LoginButton select(OpenIdProvider it) {
          return new OpenIdLoginButton(OpenIdLoginTemplate.this.getOpenIdLoginButtonTemplate(), it);
        }
      });
    }
    return super.getLoginButtons();
  }

  public String getOpenIdLoginButtonTemplate() {
    return myOpenIdLoginButtonTemplate;
  }

  public void setOpenIdLoginButtonTemplate(String value) {
    myOpenIdLoginButtonTemplate = value;
  }
}
