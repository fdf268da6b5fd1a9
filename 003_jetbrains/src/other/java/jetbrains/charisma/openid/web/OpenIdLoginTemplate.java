/*
 * A login template shown only when the global OpenID settings have their "enabled" property set,
 * read as a Boolean.
 */
package jetbrains.charisma.openid.web;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.openid.persistence.OpenIdSettingsImpl;
import jetbrains.charisma.plugins.LoginTemplate;

public class OpenIdLoginTemplate extends LoginTemplate {

  @Override
  public boolean show() {
    return (Boolean) PrimitiveAssociationSemantics.get(OpenIdSettingsImpl.getGlobal(), "enabled", Boolean.class, null);
  }

}
