/*
 * Adds OpenID details to how a user is shown at login. A user is decorated, and gets a popup, only
 * when an OpenIdUserData record links to that user. decorate renders "show", or an em dash when no
 * record is found, and the popup lists the provider URL and the OpenID identifier, both
 * HTML-escaped. show reads the enabled flag of the global OpenID settings.
 */
package jetbrains.charisma.openid.web;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.openid.persistence.OpenIdSettingsImpl;
import jetbrains.charisma.plugins.UserLoginDecorator;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.TreeKeepingEntityIterable;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class OpenIdLoginDecorator extends UserLoginDecorator {

  @Override
  public boolean shouldDecorate(Entity user) {
    // True when at least one OpenIdUserData record links to this user.
    return !QueryOperations.isEmpty(new TreeKeepingEntityIterable(null, "OpenIdUserData", new QueryTree.LinkEqual("user", user)));
  }

  @Override
  public String decorate(final Entity user) {
    // Only the first linked record is used, even if the user has several.
    final Entity userData = QueryOperations.getFirst(new TreeKeepingEntityIterable(null, "OpenIdUserData", new QueryTree.LinkEqual("user", user)));
    return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        // Without a record, an em dash is rendered in place of the "show" text.
        if (EntityOperations.equals(userData, null)) {
          builderContext.appendIndent();
          builderContext.append(Character.valueOf('\u2014'));
          builderContext.appendNewLine();
        } else {
          builderContext.appendIndent();
          builderContext.append("show");
          builderContext.appendNewLine();
        }
      }
    }, false);
  }

  @Override
  public String getPopupText(final Entity user) {
    final Entity userData = QueryOperations.getFirst(new TreeKeepingEntityIterable(null, "OpenIdUserData", new QueryTree.LinkEqual("user", user)));
    // Users without an OpenIdUserData record get no popup text.
    if (EntityOperations.equals(userData, null)) {
      return null;
    } else {
      return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.appendIndent();
          builderContext.append("<p>");
          // Writes the url of the record's opUrl entity, HTML-escaped, followed by the escaped
          // openId value in a second paragraph.
          builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(userData, "opUrl"), "url", String.class, null)));
          builderContext.append("</p>");
          builderContext.appendNewLine();

          builderContext.appendIndent();

          builderContext.append("<p>");
          builderContext.append(HtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(userData, "openId", String.class, null)));
          builderContext.append("</p>");
          builderContext.appendNewLine();
        }
      }, false);
    }
  }

  @Override
  public boolean show() {
    // Reads the enabled flag of the global OpenID settings entity.
    return (Boolean) PrimitiveAssociationSemantics.get(OpenIdSettingsImpl.getGlobal(), "enabled", Boolean.class, null);
  }

  @Override
  public boolean showPopup(Entity user) {
    // Uses the same query as shouldDecorate, so a popup appears for exactly the users who are
    // decorated.
    return !QueryOperations.isEmpty(new TreeKeepingEntityIterable(null, "OpenIdUserData", new QueryTree.LinkEqual("user", user)));
  }
}
