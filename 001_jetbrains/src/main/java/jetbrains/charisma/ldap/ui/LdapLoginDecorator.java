/*
 * Adds the LDAP login next to a user's login when LDAP is enabled. shouldDecorate checks whether
 * any LdapUserData record links to the user, and decorate renders the first such record's login as
 * escaped HTML. show follows the settings entity's enabled flag, and getPopupText gives no popup
 * text.
 */
package jetbrains.charisma.ldap.ui;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.ldap.persistence.LdapServerSettingsImpl;
import jetbrains.charisma.plugins.UserLoginDecorator;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class LdapLoginDecorator extends UserLoginDecorator {
  @Override
  public boolean shouldDecorate(final Entity user) {
    return !QueryOperations.isEmpty(QueryOperations.query(null, "LdapUserData", new LinkEqual("user", user)));
  }

  @Override
  public String decorate(final Entity user) {
    // Runs the same query as shouldDecorate again rather than reusing its result.
    final Entity userData = QueryOperations.getFirst(QueryOperations.query(null, "LdapUserData", new LinkEqual("user", user)));

    return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext _par_builderContext) {
        final TBuilderContext builderContext = _par_builderContext;
        // With no record, a single em dash takes the place of the login; otherwise the login is
        // HTML-escaped before output.
        if (EntityOperations.equals(userData, null)) {
          builderContext.append(Character.valueOf('—'));
        } else {
          builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(userData, "login", String.class, null)));
        }
      }
    }, false);


  }

  /**
   * Checks enabled, not available, on the same settings entity that the menu item uses.
   */
  @Override
  public boolean show() {
    Entity serverSettings = (Entity) ServiceLocator.getBean("ldapServerSettings");
    return ((LdapServerSettingsImpl) DnqUtils.getPersistentClassInstance(serverSettings, "LdapServerSettings")).enabled(serverSettings);
  }

  @Override
  public String getPopupText(final Entity user) {
    return null;
  }
}
